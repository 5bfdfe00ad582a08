package com.Lorvaza.sansinternet;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * {@link android.widget.ImageView ImageView} that sizes itself to the aspect ratio of its drawable.
 * <p>Depending on the scale flags it derives its height from the available width, its width from the
 * available height, or fits both dimensions into the available space.</p>
 * <p>If a parent view id is set, the available space is capped by that ancestor's size multiplied by
 * the width and height ratios.</p>
 * <p>Without a drawable, or when the drawable has no usable intrinsic size, the given measure specs
 * are used unchanged.</p>
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Flags and ratios are read once in the constructor, so they do not change after inflation.
	 */
	private final boolean scaleToWidth;
	private final boolean scaleToHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int parentViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);

		// Both ratios default to 1 and the parent id defaults to -1.
		TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectScale is a bit field: bit 0 sets scaleToWidth and bit 1 sets scaleToHeight. A value
		// of 3 sets both, which fits the drawable inside the available box.
		scaleToWidth = ((styledAttributes.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 1) == 1);
		scaleToHeight = ((styledAttributes.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & (1 << 1)) == (1 << 1));
		parentViewId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
		widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		styledAttributes.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();
		
		double widthAvailable = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double heightAvailable = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// The ancestor walk runs only when a ratio differs from 1. With both ratios at 1 the
		// parent id is ignored.
		if((parentViewId != -1) && (widthRatio != 1 || heightRatio != 1)){
			View parent = (View)getParent();
			while(parent != null){
				if(parent.getId() == parentViewId){
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if(params != null){
						// An explicit pixel size in the layout params wins. MATCH_PARENT and
						// WRAP_CONTENT are negative, so the measured size is used instead.
						// Example: 400 × 0.5 − 20 padding = 180. A cap of 0 or less is ignored.
						double parentWidthAvailable = ((params.width > 0) ? params.width : parent.getMeasuredWidth()) * widthRatio - hPadding;
						double parentHeightAvailable = ((params.height > 0) ? params.height : parent.getMeasuredHeight()) * heightRatio - vPadding;
						if(parentWidthAvailable > 0 && widthAvailable > parentWidthAvailable)
							widthAvailable = parentWidthAvailable;
						if(parentHeightAvailable > 0 && heightAvailable > parentHeightAvailable)
							heightAvailable = parentHeightAvailable;
					}
					break;
				}
				parent = (View)parent.getParent();
			}
		}
		
		Drawable d = getDrawable();
		if(d != null){
			if(scaleToWidth && scaleToHeight){
				final double origW = d.getIntrinsicWidth();
				final double origH = d.getIntrinsicHeight();
				if(origW > 0 && origH > 0){
					// The smaller scale is used so both sides fit. Example: 300×200 available and
					// a 100×50 drawable give min(3, 4) = 3, so the view is 300×150.
					final double scale = Math.min(Math.abs(widthAvailable / origW), Math.abs(heightAvailable / origH));
					
					// Adding 0.5 before the int cast rounds non-negative values to the nearest
					// pixel.
					final int width = (int)(scale * origW + 0.5);
					final int height = (int)(scale * origH + 0.5);
					
					// Padding is added back because the available sizes exclude it and measure
					// specs include it.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + hPadding, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + vPadding, MeasureSpec.EXACTLY);
				}
			}else if(scaleToWidth){
				double w = d.getIntrinsicWidth();
				// A drawable without an intrinsic size reports -1, and then the spec stays
				// unchanged. Example: 300 wide with a 100×50 drawable gives a height of 150 plus
				// vertical padding.
				if(w > 0)
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(0.5 + widthAvailable * d.getIntrinsicHeight() / w) + vPadding, MeasureSpec.EXACTLY);
		    }else if(scaleToHeight){
				double h = d.getIntrinsicHeight();
				if(h > 0)
			        widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(0.5 + heightAvailable * d.getIntrinsicWidth() / h) + hPadding, MeasureSpec.EXACTLY);
		    }
		}
		
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
