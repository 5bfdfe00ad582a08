package com.Lorvaza.sansinternet;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad and leaves the
 * ad container empty.
 */
final class AdManager
{
    /** Would load an ad into the container; the stand-in leaves it empty. */
    static void loadContentAd(Activity activity, LinearLayout container)
    {
    }

    /** Would drop the loaded ads so the next screen loads fresh ones; the stand-in holds none. */
    static void reset()
    {
    }
}
