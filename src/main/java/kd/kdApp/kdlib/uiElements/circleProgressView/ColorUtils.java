/*
 * Blends two colours channel by channel into an opaque colour at a given fraction between them.
 */
package kd.kdApp.kdlib.uiElements.circleProgressView;

import android.graphics.Color;

public class ColorUtils {
    public static int getRGBGradient(int startColor, int endColor, float fraction) {

        int startR = Color.red(startColor);
        int endR = Color.red(endColor);
        int startG = Color.green(startColor);
        int endG = Color.green(endColor);
        int startB = Color.blue(startColor);
        int endB = Color.blue(endColor);

        int[] newColors = new
                int[] {
                interpolate(startR, endR, fraction),
                interpolate(startG, endG, fraction),
                interpolate(startB, endB, fraction)
        };
        // Alpha is fixed at 255, so any transparency in the inputs is dropped.
        return Color.argb(255, newColors[0], newColors[1], newColors[2]);
    }

    /**
     * The first argument is weighted by proportion, so fraction 1 returns startColor and 0 returns
     * endColor; for example, start red 200, end red 100 and fraction 0.25 give round(50 + 75) =
     * 125.
     */
    private static int interpolate(float a, float b, float proportion) {
        return Math.round(a * proportion + b * (1 - proportion));
    }
}
