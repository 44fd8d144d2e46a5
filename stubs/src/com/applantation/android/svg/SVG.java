/*
 * Stand-in for the SVG library the app was built with, which no registry serves: a parsed
 * picture that com.caverock:androidsvg draws.
 */
package com.applantation.android.svg;

import android.graphics.drawable.PictureDrawable;

public class SVG {

    private final com.caverock.androidsvg.SVG _svg;

    SVG(com.caverock.androidsvg.SVG svg) {
        _svg = svg;
    }

    public PictureDrawable createPictureDrawable() {
        return new PictureDrawable(_svg.renderToPicture());
    }
}
