/*
 * Adapts the JDA account login to the ILoginProvider interface. It reads the platform base URL and
 * login path from the customer record's URL map, and uses the values set through the setters for
 * either one that is missing or empty. It then delegates to a JdaAccount, by default the shared
 * one from Jda. After success it reapplies Basic authentication to the shared client before
 * notifying the caller, and logout clears cookies on whatever client is shared at that time.
 */
package com.welvatia.mobility.networking.jda;

import android.util.Log;

import com.welvatia.mobility.login.ILoginProvider;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;
import com.welvatia.mobility.networking.cps.CPSUrl;

public class JdaLoginProvider implements ILoginProvider {
    private static final String TAG = JdaLoginProvider.class.toString();
    /**
     * Fallback URLs used when the customer record lacks a usable entry; both stay empty strings
     * unless setPlatformUrl or setLoginUrl is called first.
     */
    private String _platformUrl = "";
    private String _loginUrl = "";
    private JdaAccount _jdaAccount = null;

    public JdaLoginProvider(JdaAccount jdaAccount)
    {
        this._jdaAccount = jdaAccount;
    }

    public JdaLoginProvider()
    {
        this(Jda.getAccount());
    }

    @Override
    public void login(final String username, final String password, final CPSCustomerRecord customerRecord, final IRequestHandler handler)
    {
        // Either lookup yields null when its key is absent from the map; the branches below treat
        // that like an empty URL.
        CPSUrl jdaPlatformUrl = customerRecord.getUrls().get(Jda.JDA_PLATFORM_KEY);
        CPSUrl jdaPlatformLoginUrl = customerRecord.getUrls().get(Jda.JDA_PLATFORM_LOGIN_KEY);

        String platformUrl;
        String loginUrl;

        // Use JDA Platform URL from CPS if available.  Otherwise fallback to what is hardcoded
        if (jdaPlatformUrl == null || jdaPlatformUrl.getUrl().isEmpty())
        {
            // A missing or empty entry selects the fallback; with no setter call this is an empty
            // string, which JdaAccount still accepts because it rejects only null.
            platformUrl = _platformUrl;
            Log.v(TAG, "JDA Login provider is using the Hardcoded Base URL: " + platformUrl);
        }
        else
        {
            // Use JDA Platform URL from CPS
            platformUrl = jdaPlatformUrl.getUrl();
            Log.v(TAG, "JDA Login provider is using the CPS Base URL: " + platformUrl);
        }
        if (jdaPlatformLoginUrl == null || jdaPlatformLoginUrl.getUrl().isEmpty())
        {
            loginUrl = _loginUrl;
            Log.v(TAG, "JDA Login provider is using the Hardcoded Login URL: " + loginUrl);
        }
        else
        {
            loginUrl = jdaPlatformLoginUrl.getUrl();
            Log.v(TAG, "JDA Login provider is using the CPS Login URL: " + loginUrl);
        }

        // Ask account to login given the above URLS.  Success will set shared httpClientWrapper.
        _jdaAccount.login(username, password, platformUrl, loginUrl, new IRequestHandler() {
            @Override
            public void requestSucceeded() {
                // Set basic auth header with user name and password.
                JdaHttpClient client = (JdaHttpClient)HttpClientWrapper.getSharedClient();
                // The cast relies on JdaAccount having just installed a client built by
                // Jda.getJsonClient as the shared one.
                client.setBasicAuthHeader(username, password);
                handler.requestSucceeded();
            }

            @Override
            public void requestFailed(String msg) {
                handler.requestFailed(msg);
            }
        });
    }

    /**
     * Acts on the current shared client, whichever provider installed it.
     */
    @Override
    public void logout()
    {
        // Clear shared cookies set by perhaps a previous login
        HttpClientWrapper.getSharedClient().clearCookies();
    }

    @Override
    public boolean isValidCustomerRecord(CPSCustomerRecord customerRecord)
    {
        // Only the platform key is required; a record without the login key still qualifies and
        // uses the fallback login path.
        return customerRecord.getUrls().containsKey(Jda.JDA_PLATFORM_KEY);
    }

    public void setPlatformUrl(String platformUrl)
    {
        _platformUrl = platformUrl;
    }

    public String getPlatformUrl()
    {
        return _platformUrl;
    }

    public void setLoginUrl(String loginUrl)
    {
        _loginUrl = loginUrl;
    }

    public String getLoginUrl()
    {
        return _loginUrl;
    }
}
