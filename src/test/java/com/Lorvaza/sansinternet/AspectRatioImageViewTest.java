/*
 * Checks how AspectRatioImageView sizes itself from a 100×50 drawable, so a 2:1 ratio, under each
 * aspectScale setting, and how a named parent with widthRatio caps the width. Each case builds a
 * fresh view through measure(), which puts it in a 400×400 FrameLayout carrying the content id and
 * measures it against at-most limits of 300 by 200.
 */
package com.Lorvaza.sansinternet;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Measures a view with the given attributes, showing a 100×50 drawable, in a 300×200 box. */
    private AspectRatioImageView measure(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        FrameLayout parent = new FrameLayout(context);
        parent.setId(android.R.id.content);
        parent.addView(view);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // Both specs are AT_MOST, so the view may choose any size up to 300×200; the asserts below
        // show which side the view keeps and which it derives from the drawable's ratio.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        return view;
    }

    private static AttributeSet attrs(String scale) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectScale, scale).build();
    }

    @Test
    public void measuresToTheDrawablesAspectRatio() {
        AspectRatioImageView width = measure(attrs("width"));
        // The width is kept at 300, so the height follows as 300 × 50 / 100 = 150.
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView height = measure(attrs("height"));
        // The height is kept at 200, so the width follows as 200 × 100 / 50 = 400, past the 300
        // the spec allows.
        assertEquals(400, height.getMeasuredWidth());

        AspectRatioImageView both = measure(attrs("width|height"));
        // With both sides allowed to scale, the expected size is 300×150, the 2:1 size that fits
        // inside 300×200.
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // The named parent is 400 wide, so a width ratio of 0.5 caps the width at 200.
        AspectRatioImageView capped = measure(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScale, "width|height")
                .addAttribute(R.attr.parentViewId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        assertEquals(200, capped.getMeasuredWidth());
        // The height follows the capped width: 200 × 50 / 100 = 100.
        assertEquals(100, capped.getMeasuredHeight());
    }
}
