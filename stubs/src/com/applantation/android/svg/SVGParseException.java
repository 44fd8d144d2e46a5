/*
 * Stand-in for the SVG library the app was built with, which no registry serves: the error its
 * parser throws.
 */
package com.applantation.android.svg;

public class SVGParseException extends Exception {

    public SVGParseException(Throwable cause) {
        super(cause);
    }
}
