/*
 * Contract for reading the app's name; an implementation may return null.
 */
package com.welvatia.mobility;

import android.app.Application;

public interface IConfigNameParser {

    String parseAppName(final Application application);
}
