/*
 * Converts dp to pixels by the display density; the int form adds 0.5 before truncating, e.g. 3 dp
 * at 1.5 gives 5.
 */
package com.welvatia.mobility.util;

import android.util.DisplayMetrics;

public class PixelCalculator {
    public static float getPixelsFloat(float dp, DisplayMetrics displayMetrics) {
        return dp * displayMetrics.density;
    }

    public static int getPixelsInt(float dp, DisplayMetrics displayMetrics) {
        return (int) (dp * displayMetrics.density + 0.5f);
    }
}
