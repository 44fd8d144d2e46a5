/*
 * Creates the client OpenAccessAccount uses for a login against a base URI.
 */
package com.welvatia.mobility.networking.openaccess;

import android.net.Uri;

public interface OpenAccessHttpClientFactory {
    public OpenAccessHttpClient create(Uri baseUri);
}
