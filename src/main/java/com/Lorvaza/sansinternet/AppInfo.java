package com.Lorvaza.sansinternet;

import android.content.Context;

/**
 * The app's name, for texts that fall back to it.
 */
final class AppInfo
{
    /** The string resource of the app's label. */
    static int getAppNameResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appNameResId)
    {
        return appNameResId != 0 ? context.getString(appNameResId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
