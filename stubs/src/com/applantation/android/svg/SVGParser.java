/*
 * Stand-in for the SVG library the app was built with, which no registry serves: the one call
 * MainApplication makes, handed on to com.caverock:androidsvg.
 */
package com.applantation.android.svg;

import android.content.res.Resources;

public class SVGParser {

    public static SVG getSVGFromResource(Resources resources, int resId) throws SVGParseException {
        try {
            return new SVG(com.caverock.androidsvg.SVG.getFromResource(resources, resId));
        } catch (com.caverock.androidsvg.SVGParseException | RuntimeException e) {
            throw new SVGParseException(e);
        }
    }
}
