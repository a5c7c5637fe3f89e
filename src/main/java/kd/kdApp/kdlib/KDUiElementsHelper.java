/*
 * Tints a ProgressBar with one colour, picking the indeterminate or the progress drawable by the
 * bar's current mode; SRC_IN keeps the drawable's shape.
 */
package kd.kdApp.kdlib;

import android.graphics.PorterDuff;
import android.widget.ProgressBar;

public class KDUiElementsHelper {

    public static void setProgressColor(ProgressBar s, int color) {
        if(s.isIndeterminate()) {
            s.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
            s.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
