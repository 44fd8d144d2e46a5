/*
 * Maps the device's screen density to resource bucket names used to pick icons and logos.
 * densityNameMap is built once in the static initializer and turns exact densityDpi values into a
 * bucket. getDensityString applies that map with an xhdpi fallback, while getDeviceResolutionName
 * derives a bucket from the scale factor by thresholds. densityList orders the six bucket names
 * from lowest to highest.
 */
package com.welvatia.mobility.util;

import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.welvatia.mobility.application.MainApplication;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ScreenDensityUtils {

    public static final SparseArray<String> densityNameMap;
    public static final List<String> densityList;

    static {
        SparseArray<String> tempMap = new SparseArray<>();

        tempMap.put(DisplayMetrics.DENSITY_LOW, "ldpi");
        tempMap.put(DisplayMetrics.DENSITY_MEDIUM, "mdpi");
        tempMap.put(DisplayMetrics.DENSITY_TV, "hdpi"); // tvdpi is mapped to hdpi
        tempMap.put(DisplayMetrics.DENSITY_HIGH, "hdpi");
        tempMap.put(DisplayMetrics.DENSITY_XHIGH, "xhdpi");

        // Higher densities are only registered on newer API levels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Each nested check adds constants that exist only from that API level on; on older
            // devices those dpi values have no entry and fall back in getDensityString.
            tempMap.put(DisplayMetrics.DENSITY_XXHIGH, "xxhdpi");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                tempMap.put(DisplayMetrics.DENSITY_XXXHIGH, "xxxhdpi");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // In-between dpi values map to the bucket below, e.g. 400 dpi to xhdpi and 560
                    // dpi to xxhdpi.
                    tempMap.put(DisplayMetrics.DENSITY_400, "xhdpi");

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        tempMap.put(DisplayMetrics.DENSITY_560, "xxhdpi");
                    }
                }
            }
        }

        densityNameMap = tempMap;
        // Index order runs low to high; NavigationItem.getIcon scans it from the end to try the
        // highest bucket first.
        densityList = Collections.unmodifiableList(Arrays.asList("ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"));
    }

    public static String getDensityString() {
        DisplayMetrics dm = MainApplication.getAppContext().getResources().getDisplayMetrics();

        // Any densityDpi without an entry, e.g. 420, yields "xhdpi".
        return (densityNameMap.get(dm.densityDpi) != null)
                ? densityNameMap.get(dm.densityDpi)
                : "xhdpi";
    }

    public static String getDeviceResolutionName() {
        float density = MainApplication.getAppContext().getResources().getDisplayMetrics().density;

        String densityName;
        // Thresholds are inclusive upper bounds on the scale factor. A density of 2.5 is above 2
        // and at most 3, so it gives xxhdpi here, while its 400 dpi maps to xhdpi in
        // getDensityString.
        if (density <= 0.75) {
            densityName = "ldpi";
        } else if (density <= 1) {
            densityName = "mdpi";
        } else if (density <= 1.5) {
            densityName = "hdpi";
        } else if (density <= 2) {
            densityName = "xhdpi";
        } else if (density <= 3) {
            densityName = "xxhdpi";
        } else {
            densityName = "xxxhdpi";
        }

        return densityName;
    }
}
