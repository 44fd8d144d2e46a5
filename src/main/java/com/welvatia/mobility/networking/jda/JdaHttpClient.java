package com.welvatia.mobility.networking.jda;

import android.net.Uri;

import com.welvatia.mobility.networking.HttpClientWrapper;

/**
 * Client for the JDA platform. JdaLoginProvider puts the Basic authorization header on it.
 */
public class JdaHttpClient extends HttpClientWrapper {

    public JdaHttpClient(Uri baseUri) {
        super(baseUri);
    }
}
