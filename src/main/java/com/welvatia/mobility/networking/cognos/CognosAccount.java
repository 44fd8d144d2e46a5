/*
 * Logs in to a Cognos server and keeps the authenticated HTTP client for later calls. login posts
 * an XML credentials form, with the user's input escaped, to the logon service of the given base
 * URI. A reply that opens with an account info element makes that client the shared
 * HttpClientWrapper before the handler hears of success. logout clears the cookies of that shared
 * client. Clients come from the injected factory, so callers can supply their own.
 */
package com.welvatia.mobility.networking.cognos;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.IHttpRequestHandler;

public class CognosAccount {

    /**
     * Relative service path, handed to the client built for the caller's base URI.
     */
    private static final String LOGIN_SERVICE = "rds/auth/logon";

    private final CognosHttpClientFactory _httpClientFactory;

    public CognosAccount(CognosHttpClientFactory httpClientFactory) {
        _httpClientFactory = httpClientFactory;
    }

    public void login(String username, String password, Uri baseUri, final IRequestHandler handler) {
        // A fresh client for each attempt; it becomes the shared client only if the login
        // succeeds.
        final HttpClientWrapper client = _httpClientFactory.create(baseUri);
        // Credentials are escaped so they cannot alter the XML structure
        final String credentialsString = String.format("xmlData=<credentials>" +
                "<credentialElements><name>CAMNamespace</name><value><actualValue>MANU_CSM</actualValue></value></credentialElements>" +
                "<credentialElements><name>CAMUsername</name><value><actualValue>%s</actualValue></value></credentialElements>" +
                "<credentialElements><name>CAMPassword</name><value><actualValue>%s</actualValue></value></credentialElements>" +
                "</credentials>", escapeXml(username), escapeXml(password));
        client.post(LOGIN_SERVICE, credentialsString, new IHttpRequestHandler() {
            @Override
            public void onSuccess(String response) {
                // Success is judged by the body, not the status: any other body, such as an error
                // page, is reported as bad credentials.
                if(response.startsWith("<auth:accountInfo")){
                    // Keep the authenticated client for subsequent requests
                    HttpClientWrapper.setSharedClient(client);
                    handler.requestSucceeded();
                } else {
                    handler.requestFailed(MainApplication.getAppContext().getResources().getString(R.string.mf_login_BadCredentials));
                }
            }

            @Override
            public void onFailure(Exception exception) {
                Log.e("CognosAccount", "Login Failure", exception);
                // A null message separates transport failures from rejected credentials.
                handler.requestFailed(null);
            }
        });

    }

    public void logout() {
        // Acts on whichever client the last successful login installed as shared.
        HttpClientWrapper.getSharedClient().clearCookies();
    }

    private static String escapeXml(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }
}
