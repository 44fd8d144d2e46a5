/*
 * Creates the Cognos HTTP client for a base URI, as CognosAccount requires.
 */
package com.welvatia.mobility.networking.cognos;

import android.net.Uri;

public interface CognosHttpClientFactory {
    public CognosHttpClient create(Uri baseUri);
}
