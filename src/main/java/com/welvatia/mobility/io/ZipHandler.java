/*
 * Contract for extracting a zip stream to a path resolved through an app context.
 */
package com.welvatia.mobility.io;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public interface ZipHandler {
    void unzip(InputStream inputStream, String unzipDestPath, Context context) throws IOException;
}
