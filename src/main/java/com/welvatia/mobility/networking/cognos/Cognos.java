package com.welvatia.mobility.networking.cognos;

import android.net.Uri;

/**
 * Represents the one and only Cognos 'service' account that any number of web service calls will come
 * through.
 */
public class Cognos {

    public static final String COGNOS_KEY = "Cognos";
    private static CognosAccount _account = null;

    /**
     * Creates the single shared account on first use. Synchronized so that concurrent first calls
     * cannot create two. The factory builds a new CognosHttpClient for each login.
     */
    public synchronized static CognosAccount getAccount() {
        if(_account == null) {
            _account = new CognosAccount(new CognosHttpClientFactory() {
                @Override
                public CognosHttpClient create(Uri baseUri) {
                    return new CognosHttpClient(baseUri);
                }
            });
        }
        return _account;
    }
}
