package com.Lorvaza.sansinternet;

/**
 * Resource id arrays that the views read by index.
 */
final class AppResources {
    static final class Styleables {
        /** Order: aspectScale (flags), heightRatio, parentViewId, widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
