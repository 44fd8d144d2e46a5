/*
 * Reads the app's name from the text of the <name> element directly under the root of
 * res/xml/config.xml. It walks the pull-parser events and tracks element depth. parseAppName turns
 * any exception, such as a missing resource, into a logged null result.
 */
package com.welvatia.mobility;

import android.app.Application;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class CordovaConfigNameParser implements IConfigNameParser {

    @Override
    public String parseAppName(final Application application) {
        String result;

        try {
            result = _parseAppName(application);
        } catch (Exception e) {
            Log.e("MobileTools", "Error parsing Cordova project's name: " + e.getMessage());
            result = null;
        }

        return result;
    }

    private String _parseAppName(final Application application) throws XmlPullParserException, IOException {
        // getIdentifier returns 0 when the resource is missing, and getXml then throws, which
        // parseAppName catches.
        int id = application.getResources().getIdentifier("config", "xml", application.getPackageName());
        XmlResourceParser xml = application.getResources().getXml(id);

        // Depth of the <name> element directly below the root element
        final int NAME_ELEMENT_DEPTH  = 2;

        // -1 matches no event type, so the first pass only advances the parser.
        int eventType = -1;
        int depth = 0;
        String elemName = null;

        try {
            // For <widget><name>App</name>, the root start tag makes the depth 1 and <name> makes
            // it 2, so its TEXT event returns "App".
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_TAG) {
                    elemName = xml.getName();
                    ++depth;
                } else if (eventType == XmlResourceParser.END_TAG) {
                    // The name is cleared on every end tag, so text after a closed child isn't
                    // credited to the enclosing element.
                    elemName = null;
                    --depth;
                } else if ((eventType == XmlResourceParser.TEXT) && (depth == NAME_ELEMENT_DEPTH) && (elemName.equals("name"))) {
                    return xml.getText();
                }

                eventType = xml.next();
            }
        } finally {
            // The parser is closed whether the loop returns a name, ends, or throws.
            xml.close();
        }

        return null;
    }
}
