/*
 * Logs in to the platform by sending an HTTP GET with Basic authentication to the platform URL
 * joined with the login path. On success it installs that client as the shared HttpClientWrapper,
 * so later requests reuse its credentials. Callers learn the outcome only through the
 * IRequestHandler.
 */
package com.welvatia.mobility.networking.jda;

import android.util.Log;

import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.IHttpRequestHandler;

public class JdaAccount {

    public void login(String username, String pwd, String platformUrl, String platformLoginUrl, final IRequestHandler handler)
    {
        if(platformUrl != null && platformLoginUrl != null) {
            // An empty login path is passed here, so the client's base URI is the platform URL
            // plus a trailing slash; the full login path is given to get below.
            HttpClientWrapper client = Jda.getJsonClient(platformUrl, "");
            performRequest(username, pwd, platformUrl, platformLoginUrl, client, handler);
        } else {
            Log.e("JdaAccount","Failed to get platform Login and platform values");
            handler.requestFailed(null);
        }
    }

    protected void performRequest(String username, String pwd, String platformUrl, String platformLoginUrl, final HttpClientWrapper client, final IRequestHandler handler)
    {
        client.setBasicAuthHeader(username, pwd);
        client.get(platformUrl.concat("/").concat(platformLoginUrl), new IHttpRequestHandler() {
            @Override
            public void onSuccess(String stringObject)
            {
                // Only a successful login replaces the shared client; a failure leaves whatever
                // client was shared before.
                HttpClientWrapper.setSharedClient(client);
                handler.requestSucceeded();
            }

            @Override
            public void onFailure(Exception ex)
            {
                Log.e("JDAAccount", "Failed to obtain environment from server", ex);
                // Every failure, network or server, is reported to the user as bad credentials.
                handler.requestFailed(MainApplication.getAppContext().getResources().getString(R.string.mf_login_BadCredentials));
            }
        });
    }
}
