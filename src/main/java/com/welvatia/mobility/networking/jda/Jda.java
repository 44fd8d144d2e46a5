/*
 * Holds the process-wide JdaAccount, created lazily under the class lock, and builds JdaHttpClient
 * instances whose base URI joins a platform URL and a login path with a slash.
 */
package com.welvatia.mobility.networking.jda;

import android.net.Uri;

public class Jda {
    static public final String JDA_PLATFORM_KEY = "JDAPlatform";
    static public final String JDA_PLATFORM_LOGIN_KEY = "JDAPlatformLogin";
    private static JdaAccount _account = null;

    public static synchronized JdaAccount getAccount()
    {
        if (_account == null)
        {
            _account = new JdaAccount();
        }
        return _account;
    }

    public static JdaHttpClient getJsonClient(String platformUrl, String platformLoginUrl)
    {
        Uri uri = null;
        // If either part is null the client is still built, with a null base URI; otherwise "base"
        // and "login" give "base/login".
        if (platformUrl != null && platformLoginUrl != null) {
            uri = Uri.parse(platformUrl.concat("/").concat(platformLoginUrl));
        }
        JdaHttpClient jsonClient = new JdaHttpClient(uri);
        return jsonClient;
    }
}
