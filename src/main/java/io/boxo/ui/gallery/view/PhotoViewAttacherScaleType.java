/*
 * Builds a table mapping ImageView scale types to case numbers 1 to 4 for the four FIT types, so
 * callers can branch on a type's ordinal.
 */
package io.boxo.ui.gallery.view;

import android.widget.ImageView;

abstract class PhotoViewAttacherScaleType {
    // Maps each ImageView.ScaleType ordinal to a case index; unsupported types stay 0.
    static final int[] SCALE_TYPE_CASES;

    static {
        SCALE_TYPE_CASES = new int[ImageView.ScaleType.values().length];
        // A missing enum constant raises NoSuchFieldError here; catching it leaves that slot at
        // zero rather than failing class initialization.
        try {
            SCALE_TYPE_CASES[ImageView.ScaleType.FIT_CENTER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            SCALE_TYPE_CASES[ImageView.ScaleType.FIT_START.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            SCALE_TYPE_CASES[ImageView.ScaleType.FIT_END.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            SCALE_TYPE_CASES[ImageView.ScaleType.FIT_XY.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
