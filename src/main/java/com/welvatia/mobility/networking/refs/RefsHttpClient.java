/*
 * HTTP client for the Refs service that sends every request with a Referer header set to its base
 * URI. It adds form-style GET and POST calls that report through Volley listeners.
 */
package com.welvatia.mobility.networking.refs;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.welvatia.mobility.networking.HttpClientWrapper;

import java.util.Map;

public class RefsHttpClient extends HttpClientWrapper {

    public RefsHttpClient(Uri baseUri) {
        super(baseUri);
        addHeader("Referer", baseUri.toString());
    }

    public void get(String relUrl, Map<String, String> params, Response.Listener<String> respHandler, Response.ErrorListener errorHandler) {
        // Delegates to the inherited queueStringRequest with the GET method.
        queueStringRequest(Request.Method.GET, relUrl, params, respHandler, errorHandler);
    }

    public void post(final String relUrl, final Map<String, String> params, Response.Listener<String> respHandler, Response.ErrorListener errorHandler) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, resolveAbsoluteUrl(relUrl),
                respHandler, errorHandler) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Sends the wrapper's own header map, including the Referer, with the request.
                return RefsHttpClient.this.headers;
            }
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes these parameters as the POST body.
                return params;
            }
        };
        // Allows 15000 ms before the first timeout, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

}
