/*
 * Logs in to Refs by posting the credentials as a form, then replaces the shared HttpClientWrapper
 * with a fresh Refs client and uses it to fetch site data and a demo date in parallel. A counting
 * completion handler reports the overall result to the caller only after both fetches end, and it
 * fails if either fetch fails. The fetched values are cached in fields and cleared, along with the
 * shared client's cookies, on logout. On a rejected login, a status name sent in a response header
 * becomes a localized message when a string resource of that name exists.
 */
package com.welvatia.mobility.networking.refs;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.IHttpRequestHandler;
import com.welvatia.mobility.util.Iso8601DateFormat;
import com.welvatia.mobility.util.JSONUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RefsAccount {
    protected static final String REFS_STATUS_NAME_HEADER = "REFS-Status-Name";

    /**
     * Filled by loadSiteData and loadDemoDate after a login and reset to null by logout; null
     * before the first successful load.
     */
    private Map<String, Object> siteMap;
    private String defaultSiteId;
    private Date demoDate;
    protected static final String TAG = "RefsAccount";

    public Map<String, Object> getSiteMap() {
        return siteMap;
    }

    public String getDefaultSiteId() {
        return defaultSiteId;
    }

    public Date getDemoDate() {
        return demoDate;
    }

    protected void loadSiteData(final IRefsMetaDataCompletionHandler handler) {
        // Uses whatever client is shared, so it must run after postClientForm has installed the
        // Refs client.
        HttpClientWrapper.getSharedClient().get("data/getSiteData", new IHttpRequestHandler() {
            @Override
            public void onSuccess(String stringObject) {
                Log.d(TAG, "Refs loadSiteData success");
                JSONObject obj = null;
                try {
                    obj = new JSONObject(stringObject);
                    JSONObject dataObj = obj.getJSONObject("data");
                    defaultSiteId = dataObj.optString("defaultSiteId");
                    // The site map comes from the applications object inside data; a missing
                    // defaultSiteId gives an empty string rather than failing.
                    siteMap = JSONUtil.getMapFromJsonObject(dataObj.optJSONObject("applications"));
                } catch (JSONException e) {
                    Log.d(TAG, "Error parsing JSON: " + stringObject);
                    // A reply that is not JSON, or has no data object, fails the load.
                    handler.onComplete(e);
                    return;
                }
                handler.onComplete(null);
            }

            @Override
            public void onFailure(Exception ex) {
                handler.onComplete(ex);
            }
        });
    }

    protected void loadDemoDate(final IRefsMetaDataCompletionHandler handler) {
        HttpClientWrapper.getSharedClient().get("data/getDemoDate", new IHttpRequestHandler() {
            @Override
            public void onSuccess(String stringObject) {
                Log.d(TAG, "Refs loadDemoDate success");
                JSONObject obj = null;
                String dateString = "";
                try {
                    obj = new JSONObject(stringObject);
                    dateString = obj.optString("data");
                } catch (JSONException e) {
                    // Unlike site data, a bad reply here is only logged; dateString keeps its
                    // initial value and parsing is still tried.
                    Log.d(TAG, "Unable to parse JSON Object for loadDemoDate ", e);
                }
                try {
                    demoDate = Iso8601DateFormat.dateFromIso8601String(dateString);
                } catch (ParseException e) {
                    Log.d(TAG, "Unable to parse Demo Date, so it will remain unset");
                }
                // Completes with null even when no date could be parsed, so demo date problems
                // never fail the login; only a transport failure does.
                handler.onComplete(null);
            }

            @Override
            public void onFailure(Exception ex) {
                handler.onComplete(ex);
            }
        });
    }

    public void login(String username, String pwd, final String customerIdentifier, final IRequestHandler handler) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("loginName", username);
        params.put("password", pwd);

        // Expects exactly two onComplete calls, one from each load, and reports once after the
        // second. Example: site data fails first, so e is set and the count drops to 1; the demo
        // date then succeeds, the count reaches 0, and requestFailed(null) is sent.
        IRefsMetaDataCompletionHandler siteDataAndDemoDateHandler = new IRefsMetaDataCompletionHandler() {
            private int requestCount = 2;
            private Exception e;

            @Override
            public void onComplete(Throwable t) {
                // Only the first error is kept; later ones are ignored.
                if (t != null && e == null) {
                    e = (Exception) t;
                }
                requestCount = requestCount - 1;
                if (requestCount == 0) {
                    if (e != null) {
                        handler.requestFailed(null);
                    } else {
                        handler.requestSucceeded();
                    }
                }
            }
        };

        RefsHttpClient client = Refs.getFormClient();
        postClientForm(client, params, siteDataAndDemoDateHandler, handler);
    }

    protected void postClientForm(final RefsHttpClient client, Map<String, String> params,
                                  final IRefsMetaDataCompletionHandler siteDataAndDemoDateHandler,
                                  final IRequestHandler handler) {
        client.post("data/login", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i(TAG, "Success Refs login");
                // The shared client becomes a new instance from Refs.getJsonClient, not the client
                // that made this post.
                HttpClientWrapper.setSharedClient(Refs.getJsonClient());

                // Both loads start at once and may finish in either order; the counting handler
                // does not depend on order.
                loadSiteData(siteDataAndDemoDateHandler);
                loadDemoDate(siteDataAndDemoDateHandler);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Failed to log in to Refs", error);
                String failureString = null;
                Map<String, String> headersMap = null;
                // Without a network response, such as after a timeout, no headers are read and the
                // failure carries no message.
                if (error != null && error.networkResponse != null) {
                    headersMap = error.networkResponse.headers;
                }
                if (headersMap != null) {
                    String refsStatusName = null;
                    Set<Map.Entry<String, String>> mapSet = headersMap.entrySet();
                    for (Map.Entry<String, String> mapEntry : mapSet) {
                        // The header name must match exactly, including case.
                        if (mapEntry.getKey().equals(REFS_STATUS_NAME_HEADER)) {
                            refsStatusName = mapEntry.getValue();
                            break;
                        }
                    }
                    if (refsStatusName != null) {
                        Context c = MainApplication.getAppContext();
                        // getIdentifier returns 0 when the app has no string resource with that
                        // name, which leaves the message null.
                        int stringResourceId = c.getResources().getIdentifier(refsStatusName, "string", c.getApplicationInfo().packageName);
                        if (stringResourceId != 0) {
                            failureString = c.getString(stringResourceId);
                        }
                    }
                }

                handler.requestFailed(failureString);
            }
        });
    }

    public void logout() {
        // Resets cached data so a later login starts from nulls.
        siteMap = null;
        defaultSiteId = null;
        demoDate = null;
        HttpClientWrapper.getSharedClient().clearCookies();
    }
}
