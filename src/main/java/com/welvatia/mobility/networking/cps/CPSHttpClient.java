/*
 * Talks to the customer provisioning service. obtainCustomerRecord fetches the record for a
 * customer ID, stores the ID and parses the data object of the response into a CPSCustomerRecord.
 * It then hands the record to the application's UserAccount, which adopts it and may pick a login
 * provider. verifyCustomerUrls checks the record next, and the handler gets requestSucceeded or
 * requestFailed with a localized message; JSON errors fail with a fixed text.
 */
package com.welvatia.mobility.networking.cps;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.VolleyError;
import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.IHttpRequestHandler;
import com.welvatia.mobility.networking.UserAccount;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CPSHttpClient extends HttpClientWrapper {

	public static final String PROVISIONING_BASE_URL = "https://cps.provisioning.example/data/cps/v2/provisions/";

	private static final String TAG = CPSHttpClient.class.getName();

	public static final String URL_KEY = "urls";

	/**
	 * Constructs a new HTTP client for the given base address that
	 * requests JSON responses.
	 */
	public CPSHttpClient(Uri baseUri) {
		super(baseUri);
		// Request JSON responses
		addHeader("Accept", "application/json");
	}

	public void obtainCustomerRecord(final String customerId,
			final IRequestHandler handler) {
		// The lookup goes through a separate wrapper built from the application context and given
		// the full URL.
		HttpClientWrapper client = new HttpClientWrapper(
				MainApplication.getAppContext());

		try {
			// The ID is URL-encoded before it is appended, e.g. acme corp becomes acme+corp.
			String url = PROVISIONING_BASE_URL.concat(URLEncoder.encode(
					customerId, "UTF-8"));

			client.get(url, new IHttpRequestHandler() {

				@Override
                public void onSuccess(String stringObject) {
					Log.i(TAG, "Retrieved CPS Record from CPS Server");
					UserAccount userAccount = MainApplication.getInstance()
							.getUserAccount();
					// Stored before parsing, so it is kept even when the record is later rejected.
					userAccount.setStoredCustomerId(customerId);
					try {
						JSONObject jsonData = new JSONObject(stringObject).getJSONObject("data");
                        CPSCustomerRecord customerRecord = new CPSCustomerRecord(jsonData);
                        // Provider detection must come first, since verifyCustomerUrls asks the
                        // provider chosen here to accept the record.
                        if(!userAccount.detectLoginProvider(customerRecord)) {
                            handler.requestFailed(MainApplication.getAppContext()
                                    .getString(R.string.mf_cps_InvalidCPSEntry));
                        } else if(!verifyCustomerUrls(customerRecord, jsonData)) {
                            handler.requestFailed(MainApplication.getAppContext()
                                    .getString(R.string.mf_cps_InvalidCPSEntry));
                        } else {
                            // The demo flag is persisted only once every check has passed.
                            userAccount.setStoredCustomerDemoFlag(customerRecord
                                    .isDemo());
                            handler.requestSucceeded();
                        }
					} catch (JSONException e) {
						handler.requestFailed("JSON parsing exception");
					}
				}

				@Override
                public void onFailure(Exception exception) {
					VolleyError error = (VolleyError) exception;
					Log.e(TAG, "Failed to obtain Refs uri from cps", error);

					Context context = MainApplication
							.getAppContext();

					String failureMessage;
					// Only an HTTP 404 means the customer ID is unknown; timeouts, other statuses
					// and missing responses get the generic message.
					if (error != null && error.networkResponse != null
							&& error.networkResponse.statusCode == 404) {
						failureMessage = context
								.getString(R.string.mf_cps_CustomerIdNotFound);
					} else {
						failureMessage = context
								.getString(R.string.mf_error_CouldNotLocateCPSMessage);
					}
					handler.requestFailed(failureMessage);
				}
			});
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Failed to encode customerId: " + customerId);
			handler.requestFailed(e.getLocalizedMessage());
		}

	}

    protected boolean verifyCustomerUrls(CPSCustomerRecord customerRecord, JSONObject jsonData) {
        JSONArray loginUrls = null;
        try {
            loginUrls = (JSONArray) jsonData.get(URL_KEY);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        // With auto-detection off, this is whatever provider was set before the lookup.
        boolean containsRecordKey = MainApplication.getInstance().getUserAccount().getLoginProvider().isValidCustomerRecord(
                customerRecord);

        // Valid only if the urls array has at least one entry and the provider accepts the record.
        return loginUrls.length() != 0 && containsRecordKey;
    }
}
