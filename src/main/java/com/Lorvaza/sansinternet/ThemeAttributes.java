package com.Lorvaza.sansinternet;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and styles from a theme's attributes.
 */
final class ThemeAttributes
{
    /** The colour an attribute gives in the context's theme. */
    static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The resource an attribute names in the context's theme, or 0 when it names none. */
    static int getResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context themedContext)
    {
        return getTextColor(themedContext, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or the fallback when the theme gives none. */
    static int getSecondaryTextColor(Context themedContext, int fallbackColor)
    {
        return getTextColor(themedContext, android.R.attr.textColorSecondary, fallbackColor);
    }

    private static int getTextColor(Context themedContext, int attr, int fallbackColor)
    {
        TypedValue value = new TypedValue();
        if (!themedContext.getTheme().resolveAttribute(attr, value, true))
            return fallbackColor;
        return value.resourceId != 0 ? ContextCompat.getColorStateList(themedContext, value.resourceId).getDefaultColor() : value.data;
    }
}
