/*
 * Turns a count of density-independent pixels into physical pixels using the display metrics of
 * the given context's resources.
 */
package kd.kdApp.kdlib;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts dimensions for the current screen.
 */
public class KDDimensionsHelper {

    public static float getValueInPX(int dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
