/*
 * Holds one lazily created OpenAccessAccount for the process, built under the class lock with a
 * factory that makes a plain OpenAccessHttpClient for each base URI.
 */
package com.welvatia.mobility.networking.openaccess;

import android.net.Uri;

public class OpenAccess {
    static public final String OPENACCESS_KEY = "OpenAccess";
    private static OpenAccessAccount _account = null;

    public static synchronized OpenAccessAccount getAccount()
    {
        if (_account == null)
        {
            _account = new OpenAccessAccount(new OpenAccessHttpClientFactory() {
                @Override
                public OpenAccessHttpClient create(Uri uri) {
                    return new OpenAccessHttpClient(uri);
                }
            });
        }
        return _account;
    }
}
