/*
 * Builds a customer record from the data object returned by the provisioning service: demo flag,
 * numeric id, optional expiry date, named URL entries, customer identifier and URI. A missing
 * required key, or a URL entry without id, name or url, makes the constructor throw JSONException,
 * so no partial record is built. Login providers read getUrls to recognise their system, and
 * getTabsUrl derives the tabs address from the same entries.
 */
package com.welvatia.mobility.networking.cps;

import android.net.Uri;
import android.util.Log;

import com.welvatia.mobility.util.Iso8601DateFormat;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CPSCustomerRecord {

    // see comment in getTabsUrl()
    private static final String TABS_TAG = "MFTabs";
    private static final String MPDT_TAG = "MPDT"; // this is the base url that has tabs in its path.



    /**
     * Keyed by entry name; if two entries share a name, the later one replaces the earlier.
     */
    private final Map<String, CPSUrl> _urls;
	private final int _id;
	private final Uri _uri;
	/**
	 * Null when expires is missing, JSON null or unparseable.
	 */
	private final Date _expires;
	private final boolean _demo;
	private final String _customerIdentifier;

	public CPSCustomerRecord(JSONObject jsonData) throws JSONException {
		_demo = jsonData.getBoolean("demo");
		_id = jsonData.getInt("id");
		_expires = _parseExpiresDate(jsonData);
		_urls = _parseUrls(jsonData.getJSONArray(CPSHttpClient.URL_KEY));
		_customerIdentifier = jsonData.getString("customerIdentifier");
		_uri = Uri.parse(jsonData.getString("uri"));
	}
	
	/*
	 * Prefers the MPDT url with the MFTabs path appended; falls back to
	 * the MFTabs url entry if there is no MPDT url.
	 * */
	public String getTabsUrl() {
		String tabsURL = null;
		CPSUrl url = _urls.get(MPDT_TAG);
        CPSUrl tabsUrl = _urls.get(TABS_TAG);

		// Example: an MPDT url ending in /app gives one ending in /app/MFTabs; with neither entry
		// present the result stays null.
		if( url != null ) {
			String mpdtURL = url.getUrl();
			Uri uri = Uri.parse(mpdtURL);

			// Append the MFTabs path segment to the MPDT url.
			Uri.Builder b = uri.buildUpon();
			b.appendPath(TABS_TAG);

			uri = b.build();
			
			tabsURL = uri.toString();
		} else if (tabsUrl != null) {
            tabsURL = tabsUrl.getUrl();
        }
		return tabsURL;
	}

	public boolean isDemo() {
		return _demo;
	}

	public int getId() {
		return _id;
	}

	public Date getExpires() {
		return _expires;
	}

	public Map<String, CPSUrl> getUrls() {
		return _urls;
	}

    public String getCustomerIdentifier() {
        return _customerIdentifier;
    }

    public Uri getUri() {
        return _uri;
    }

	private Date _parseExpiresDate(JSONObject jsonData) throws JSONException {
		Date expires = null;
		// isNull is true for both a missing key and a JSON null, so neither case throws here.
		if (!jsonData.isNull("expires")) {
			String rawExpires = jsonData.getString("expires");
			try {
				expires = Iso8601DateFormat.dateFromIso8601String(rawExpires);
			} catch (ParseException e) {
				Log.e(getClass().getName(),
						"Error parsing CPS record expiration date: "
								+ rawExpires, e);
			}
		}
		return expires;
	}

	private Map<String, CPSUrl> _parseUrls(JSONArray rawUrls)
			throws JSONException {
		Map<String, CPSUrl> urls = new HashMap<String, CPSUrl>();

		int arraySize = rawUrls.length();
		for( int i=0 ; i < arraySize; i++ ) {
			int urlId = rawUrls.getJSONObject(i).getInt("id");
			String urlName = rawUrls.getJSONObject(i).getString("name");
			String url = rawUrls.getJSONObject(i).getString("url");
			urls.put(urlName, new CPSUrl(urlId, urlName, url));
		}

		return urls;
	}
}
