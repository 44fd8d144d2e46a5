/*
 * Logs in to the OpenAccess service by posting the user name and password as JSON to an
 * authentication endpoint relative to the given base URI, using a client from the injected
 * factory. The XML reply is parsed for its first boolean element. True installs the client as the
 * shared HttpClientWrapper and reports success; anything else reports failure. Logout clears
 * cookies on the shared client.
 */
package com.welvatia.mobility.networking.openaccess;

import android.net.Uri;
import android.util.Log;

import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.IHttpRequestHandler;
import com.welvatia.mobility.util.JSONUtil;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class OpenAccessAccount {
    /**
     * Supplies a new client for each login, so a failed attempt never replaces the shared client.
     */
    private final OpenAccessHttpClientFactory _httpClientFactory;

    public OpenAccessAccount(OpenAccessHttpClientFactory factory)
    {
        this._httpClientFactory = factory;
    }

    private static final String LOGIN_SERVICE = "Services/Authentication.svc/Login";
    public void login(final String username, String pwd, Uri baseUri, final IRequestHandler handler)
    {
        //Create JSONObject with user and pw
        final HttpClientWrapper client = _httpClientFactory.create(baseUri);
        Map<String,Object> map = new HashMap<String, Object>();
        map.put("UserName", username);
        map.put("Password", pwd);
        // The body is a JSON object with UserName and Password keys.
        JSONObject obj = JSONUtil.getJsonObjectFromMap(map);
        client.post(LOGIN_SERVICE, obj.toString(), new IHttpRequestHandler() {
            @Override
            public void onSuccess(String stringObject)
            {
                try
                {
                    DocumentBuilderFactory factory;
                    DocumentBuilder builder;

                    factory = DocumentBuilderFactory.newInstance();
                    // Refuse DTDs and entity expansion in the server response
                    try
                    {
                        // Parsers that lack this feature throw, and the factory is then used
                        // without it.
                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    }
                    catch (ParserConfigurationException ignored)
                    {
                        // Feature not supported by this parser
                    }
                    // Entity references stay unexpanded whether or not the feature above was
                    // accepted.
                    factory.setExpandEntityReferences(false);
                    builder = factory.newDocumentBuilder();

                    // need to parse XML
                    InputSource is = new InputSource(new StringReader(stringObject));
                    Document doc;
                    try
                    {
                        doc = builder.parse(is);
                        // Reads the first element named boolean; if there is none, item(0) is null
                        // and the resulting exception is caught below as a failure. A value such
                        // as "True" also counts as signed in, since parseBoolean ignores case.
                        String value = doc.getElementsByTagName("boolean").item(0).getTextContent();
                        boolean isSignedIn = Boolean.parseBoolean(value);
                        if (isSignedIn)
                        {
                            HttpClientWrapper.setSharedClient(client);
                            handler.requestSucceeded();
                        } else
                        {
                            // A well-formed reply whose value is not true is the only case that
                            // reports bad credentials.
                            handler.requestFailed(MainApplication.getAppContext().getResources().getString(R.string.mf_login_BadCredentials));
                        }

                    } catch (Exception e)
                    {
                        // Parse errors and a missing boolean element report failure with no
                        // message.
                        handler.requestFailed(null);
                    }
                }
                catch (Exception e)
                {
                    // Catches failures in creating the document builder itself.
                    handler.requestFailed(null);
                }


            }

            @Override
            public void onFailure(Exception ex)
            {
                Log.e("OpenAccessAccount", "Login Failure", ex);
                // Transport failures are logged and reported with no message, unlike a rejected
                // login.
                handler.requestFailed(null);
            }
        } );

    }

    public void logout()
    {
        // Clear cookies set by perhaps a previous login
        HttpClientWrapper.getSharedClient().clearCookies();
    }
}
