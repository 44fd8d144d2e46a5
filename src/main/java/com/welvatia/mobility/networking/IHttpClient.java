/*
 * The app's HTTP client contract: header editing, image fetching, GET/POST/PUT/DELETE with string
 * bodies and callback results, cache clearing, and cookie access, including copying cookies into
 * WebViews.
 */
package com.welvatia.mobility.networking;

import android.content.Context;

import java.net.CookieManager;

public interface IHttpClient
{
	void addHeader(String key, String value);

	void removeHeader(String key);

	void getImage(String url, IBitmapDownloadHandler responseHandler);

	void setUserAgent(String userAgent);

	void get(String url, IHttpRequestHandler handler);

	void post(String url, String string, IHttpRequestHandler handler);

	void put(String url, String string, IHttpRequestHandler handler);

	void delete(String url, IHttpRequestHandler handler);

	void removeUrlFromCache(String url);

	void clearCache();

	void synchronizeWebViewCookies(Context context);

	CookieManager getCookieManager();
}
