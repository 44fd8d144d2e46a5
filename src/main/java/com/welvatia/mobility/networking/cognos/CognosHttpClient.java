package com.welvatia.mobility.networking.cognos;

import android.net.Uri;

import com.welvatia.mobility.networking.HttpClientWrapper;

public class CognosHttpClient extends HttpClientWrapper {

    public CognosHttpClient(Uri baseUri) {
        super(baseUri);
        // The logon reply is an XML document that starts with <auth:accountInfo.
        addHeader("Accept", "text/xml");
    }
}
