/*
 * Client for OpenAccess requests that asks the server for XML replies on every request.
 */
package com.welvatia.mobility.networking.openaccess;

import android.net.Uri;

import com.welvatia.mobility.networking.HttpClientWrapper;

public class OpenAccessHttpClient extends HttpClientWrapper {

    public OpenAccessHttpClient(Uri baseUri) {
        super(baseUri);
        addHeader("Accept", "application/xml");
    }
}
