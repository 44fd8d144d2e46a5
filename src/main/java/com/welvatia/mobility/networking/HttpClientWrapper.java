/*
 * Sends the app's HTTP traffic through one Volley request queue behind IHttpClient.
 * setSharedClient stores one static instance and getSharedClient returns it. Construction sets up
 * a process-wide cookie manager once, fills a header map, builds the queue and adds the default
 * headers. Urls without "://" are resolved against the base uri. The "bundle" scheme is served
 * from app drawables or assets instead of the network. Results reach callers through
 * IHttpRequestHandler or IBitmapDownloadHandler, and clearCache wipes cookies, headers and both
 * caches.
 */
package com.welvatia.mobility.networking;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.util.ViewUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Wrapper class for managing the HTTP client globally in the
 * application. Call the appropriate constructor then set the shared
 * singleton with setSharedClient(). Then it can be referenced from around the
 * application with getSharedClient().
 * 
 */
public class HttpClientWrapper implements IHttpClient
{

	/**
	 * The shared instance, which stays null until setSharedClient is first called.
	 */
	private static HttpClientWrapper clientWrapper;
	/**
	 * It is static, so every instance shares one cookie store, and that store is also installed as
	 * the JVM-wide default CookieHandler.
	 */
	private static CookieManager cookieManager;
	/**
	 * 30 * 1000 = 30000 ms per attempt. With zero retries and a multiplier of 1.0, each request
	 * gets exactly one attempt of at most 30 s.
	 */
	private static int DEFAULT_SOCKET_TIMEOUT_MS = 30 * 1000;
	private static int DEFAULT_MAX_RETRIES = 0;
	private static float DEFAULT_BACKOFF_MULT = 1.0f;
	/**
	 * Every queued request's getHeaders returns this map itself, so an entry changed here also
	 * reaches requests already queued but not yet sent.
	 */
	protected HashMap< String, String > headers;
	protected RequestQueue requestQueue;
	/**
	 * Only the Uri constructor or setBaseUri sets this; the Context constructor leaves it null.
	 * resolveAbsoluteUrl needs it for any url without "://".
	 */
	private Uri baseUri;

	/*
	 * ====================================================================
	 * CONSTRUCTORS
	 * ====================================================================
	 */

	public HttpClientWrapper( Context context )
	{
		super();

		// The context argument is not used here; the setup steps read the application context
		// instead.
		baseInit();
	}

	public HttpClientWrapper( Uri baseUri )
	{
		super();

		this.baseUri = baseUri;
		baseInit();
	}


	/**
	 * init common components for our constructor
	 */
	private void baseInit()
	{
		// Only the first instance creates the cookie manager; later instances reuse it, so cookies
		// survive replacing the shared client.
		if( cookieManager == null )
		{
			cookieManager = new CookieManager();
			cookieManager.setCookiePolicy( CookiePolicy.ACCEPT_ALL );
			// As the default handler, it lets HttpURLConnection, which Volley's HurlStack uses,
			// store and send these cookies.
			CookieHandler.setDefault( cookieManager );
		}

		headers = new HashMap< String, String >();
		setUserAgent( "mobile-device" );

		createRequestQueue();

		addHeaders();
	}

	private void createRequestQueue()
	{
		// If the custom factory can't be built, this falls back to a plain HurlStack with only a
		// debug log. Versions outside 16 to 19 take Volley's default stack.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
			&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT
			)
		{
			// On API 16 - 19 devices, enable TLS protocols through a custom socket factory
			HttpStack stack;

			try
			{
				stack = new HurlStack( null, new JavaTlsSocketFactory() );
			}
			catch( KeyManagementException |
				NoSuchAlgorithmException e )
			{
				Log.d( "HttpClientWrapper", "Failed to enable TLS protocols", e );
				stack = new HurlStack();
			}

			requestQueue = Volley.newRequestQueue( MainApplication.getAppContext(), stack );
		}
		else
		{
			requestQueue = Volley.newRequestQueue( MainApplication.getAppContext() );
		}
	}

	/**
	 * setup default headers
	 */
	private void addHeaders()
	{
		Context context = MainApplication.getAppContext();
		// Accept the locale of the device
		String languageString = Locale.getDefault().getLanguage();
		addHeader( "Accept-Language", languageString );

		// MF Header
		SimpleDateFormat formatter = new SimpleDateFormat( "Z", Locale.US );
		// Pattern "Z" gives a sign and four digits, e.g. "TimezoneOffset=-0500". The value is read
		// once at construction, so a later offset change isn't reflected.
		String i18nHeader        = "TimezoneOffset=" + formatter.format( new Date() );
		String platform          = "Platform=Android; Form="+( ViewUtils.isTabletScreen( context ) ? "tablet" : "phone" );
		// Stays "Version=unknown" if the package lookup fails.
		String version           = "Version=unknown";
		PackageManager packageManager = MainApplication.getAppContext().getPackageManager();
		try
		{
			PackageInfo packageInfo = packageManager.getPackageInfo( context.getPackageName(),0 );
			version = "Version="+packageInfo.versionName;
		}
		catch( PackageManager.NameNotFoundException ignored )
		{
			//Should never happen
		}
		String regionFormat      = "RegionFormat="+ MainApplication.getAppContext().getResources().getConfiguration().locale.toString();
		String is24HourFormatString = "24HourFormat="+ (DateFormat.is24HourFormat( context )?"true":"false");
		// The parts are joined with "; ", e.g. "TimezoneOffset=+0100; Platform=Android;
		// Form=phone; Version=unknown; RegionFormat=en_US; 24HourFormat=true".
		String headerValue       = String.format("%s; %s; %s; %s; %s", i18nHeader, platform, version, regionFormat, is24HourFormatString );

		addHeader( "X-JDA-MF", headerValue );

		// Extra Headers
		addHeader( "Accept", "application/json" );
	}

	/**
	 * Returns whatever setSharedClient last stored, or null before the first call.
	 */
	public static HttpClientWrapper getSharedClient()
	{
		return clientWrapper;
	}

	public static void setSharedClient( HttpClientWrapper newClientWrapper )
	{
		clientWrapper = newClientWrapper;
	}

	/*
	 * ====================================================================
	 * HTTP CUSTOMIZATION
	 * ====================================================================
	 */

	public Uri getBaseUri()
	{ return baseUri; }

	public void setBaseUri( Uri uri )
	{ this.baseUri = uri; }

	/**
	 * Replaces any value already stored under that header name.
	 */
	@Override
	public void addHeader( String header, String value )
	{ headers.put( header, value ); }

	@Override
	public void removeHeader( String header )
	{ headers.remove( header ); }

	@Override
	public void setUserAgent( String userAgent )
	{ headers.put( "User-Agent", userAgent ); }

	/*
	 * ====================================================================
	 * HTTP METHODS
	 * ====================================================================
	 */

	/**
	 * Fetches bitmap from URI, with the intention to display bitmap on a View.
	 * 
	 * @param url
	 * @param responseHandler
	 */
	@Override
	public void getImage( final String url, final IBitmapDownloadHandler responseHandler )
	{
		// Bundle urls are decoded from local bytes synchronously, on the calling thread. Other
		// urls check the bitmap cache before going to the network.
		URI uri = uriFromString( resolveAbsoluteUrl( url ) );

		if ( canFetchFromBundle( uri ) )
		{
			byte[] bundleContents = fetchFromBundle( uri );
			if ( bundleContents != null )
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = false;

				Bitmap bmp = BitmapFactory.decodeByteArray( bundleContents, 0, bundleContents.length, options );

				responseHandler.onDownloadComplete( bmp );
			}
			else
			{
				responseHandler.onDownloadFailed( "Local file not found" + url );
			}
		}
		else
		{
			final BitmapLruCache cache = BitmapLruCache.getLruCache();
			// The cache is keyed by the url as given, not the resolved one, so a relative and an
			// absolute form of the same image are cached separately.
			Bitmap existing = cache.getBitmap( url );
			if ( existing != null )
			{
				responseHandler.onDownloadComplete( existing );
				Log.v( this.getClass().getName(), "Loading image from cache: "+url );
			}
			else
			{
				// A new ImageLoader is made for each call, backed by the shared queue and the
				// shared bitmap cache.
				ImageLoader imageLoader = new ImageLoader( requestQueue, cache );
				imageLoader.get( resolveAbsoluteUrl( url ), new ImageLoader.ImageListener()
				{

					@Override
					public void onResponse( ImageLoader.ImageContainer response, boolean isImmediate )
					{
						// The immediate answer for a url not yet loaded has no bitmap; the download's answer follows.
						if ( response.getBitmap() != null )
						{
							// Stores the bitmap again under the caller's url, so the next getImage
							// with that same string is answered by the early cache check.
							cache.putBitmap( url, response.getBitmap() );
							responseHandler.onDownloadComplete( response.getBitmap() );
						}
					}

					@Override
					public void onErrorResponse( VolleyError error )
					{
						if ( error != null)
						{
							error.printStackTrace();
						}
						// An error with no message yields just "Error downloading image: ".
						String message = "Error downloading image: "+(error != null && error.getMessage() != null ? error.getMessage() : "");
						Log.v( this.getClass().getName(),  message);
						responseHandler.onDownloadFailed( message );
					}
				} );
			}
		}
	}

	@Override
	public void get( String url, IHttpRequestHandler handler )
	{
		Response.Listener< String > responseHandler = getResponseHandler( handler );
		Response.ErrorListener errorHandler = getErrorHandler( handler );

		URI uri = uriFromString( resolveAbsoluteUrl( url ) );

		// Only GET serves bundle urls; post, put and delete always go to the network.
		if ( canFetchFromBundle( uri ) )
		{
			byte[] bundleContents = fetchFromBundle( uri );
			String bundleData = null;
			if ( bundleContents != null )
			{
				try
				{
					bundleData = new String( bundleContents, "UTF-8" );
				}
				catch ( UnsupportedEncodingException e )
				{
					Log.e( "HttpClientWrapper", "Could not parse bundle contents" );
				}
			}
			if ( bundleData != null )
			{
				// Bundle replies are delivered on the caller's thread, before get returns.
				responseHandler.onResponse( bundleData );
			}
			else
			{
				// A missing or unreadable local file is reported as a made-up 404 response through
				// the normal error path.
				NetworkResponse response = new NetworkResponse( 404, "Local file not found".getBytes(), null, true );

				errorHandler.onErrorResponse( new VolleyError( response ) );
			}
		}
		else
		{
			queueStringJSONRequest( Method.GET, url, null, responseHandler, errorHandler );
		}
	}

	@Override
	public void post( String url, String string, IHttpRequestHandler handler )
	{
		Response.Listener< String > responseHandler = getResponseHandler( handler );
		Response.ErrorListener errorHandler = getErrorHandler( handler );

		// A null body becomes an empty string, so getBody always has a string to encode.
		queueStringJSONRequest( Method.POST, url, string != null ? string : "", responseHandler, errorHandler );

	}

	@Override
	public void put( String url, String string, IHttpRequestHandler handler )
	{
		Response.Listener< String > responseHandler = getResponseHandler( handler );
		Response.ErrorListener errorHandler = getErrorHandler( handler );

		queueStringJSONRequest( Method.PUT, url, string != null ? string : "", responseHandler, errorHandler );
	}

	@Override
	public void delete( String url, IHttpRequestHandler handler )
	{
		Response.Listener< String > responseHandler = getResponseHandler( handler );
		Response.ErrorListener errorHandler = getErrorHandler( handler );

		queueStringJSONRequest( Method.DELETE, url, null, responseHandler, errorHandler );
	}

	/*
	 * ====================================================================
	 * PROTECTED METHODS
	 * ====================================================================
	 */

	/**
	 * Resolve URLs, checking which ones are absolute and which ones are relative
	 * 
	 * @param url
	 * @return
	 */
	protected String resolveAbsoluteUrl( String url )
	{
		String resolvedUrl;
		// Any url containing "://" counts as absolute. Others are appended to the base as an
		// already-encoded path, e.g. a base ending in /api with "items/5" gives .../api/items/5.
		if ( !url.contains( "://" ) )
		{
			resolvedUrl = baseUri.buildUpon().appendEncodedPath( url ).toString();
		}
		else
		{
			resolvedUrl = url;
		}

		return resolvedUrl;
	}

	/**
	 * Send request to server
	 * 
	 * @param method
	 * @param url
	 * @param stringObject
	 *            REST object to send in json string form
	 * @param responseHandler
	 * @param errorHandler
	 */
	void queueStringJSONRequest( int method, String url, final String stringObject, final Response.Listener< String > responseHandler,
			Response.ErrorListener errorHandler )
	{
		// Wraps the caller's listener; the request's deliverResponse override calls this wrapper.
		Response.Listener< String > stringHandler = new Response.Listener< String >()
		{

			@Override
			public void onResponse( String result )
			{
				responseHandler.onResponse( result );
			}
		};

		// The body argument given to JsonRequest is null; the bytes actually sent come from the
		// getBody override below.
		JsonRequest<String> request = new JsonRequest<String>( method, resolveAbsoluteUrl( url ), null, stringHandler, errorHandler )
		{

			@Override
			public Map< String, String > getHeaders() throws AuthFailureError
			{
				return headers;
			}

			@Override
			public byte[] getBody()
			{
				// Encodes with the platform default charset, which on Android is UTF-8.
				return stringObject.getBytes();
			}

			@Override
			protected void deliverResponse( String response )
			{
				stringHandler.onResponse( response );
			}

			@Override
			protected Response< String > parseNetworkResponse( NetworkResponse response )
			{
				Response< String > parsedResponse;
				try
				{
					// The reply is decoded as UTF-8 whatever charset the response declares, while
					// the cache entry still comes from the response headers.
					String jsonString = new String( response.data, "UTF-8" );
					parsedResponse = Response.success( jsonString, HttpHeaderParser.parseCacheHeaders( response ) );
				}
				catch ( UnsupportedEncodingException e )
				{
					parsedResponse = Response.error( new ParseError( e ) );
				}

				return parsedResponse;
			}
		};

		request.setRetryPolicy( new DefaultRetryPolicy( 
				DEFAULT_SOCKET_TIMEOUT_MS, 
				DEFAULT_MAX_RETRIES, 
				DEFAULT_BACKOFF_MULT ) );

		requestQueue.add( request );
	}

	/**
	 * Override for GET or POST methods where we want to send a basic string
	 * response.
	 * 
	 * @param method
	 *            You can pass request methods from Request.Method in volley
	 * @param url
	 * @param params
	 * @param responseHandler
	 * @param errorHandler
	 */
	protected void queueStringRequest( int method, String url, final Map< String, String > params, Response.Listener< String > responseHandler,
			Response.ErrorListener errorHandler )
	{
		// Unlike queueStringJSONRequest, the body here is the params map, which Volley
		// form-encodes from getParams. The headers are still the shared map.
		StringRequest request = new StringRequest( method, resolveAbsoluteUrl( url ), responseHandler, errorHandler )
		{

			@Override
			public Map< String, String > getHeaders() throws AuthFailureError
			{
				return headers;
			}

			@Override
			protected Map< String, String > getParams()
			{
				return params;
			}

		};

		request.setRetryPolicy( new DefaultRetryPolicy( 
				DEFAULT_SOCKET_TIMEOUT_MS, 
				DEFAULT_MAX_RETRIES, 
				DEFAULT_BACKOFF_MULT ) );

		requestQueue.add( request );
	}


	public void setBasicAuthHeader( String username, String password )
	{
		byte[] byteArray;
		try
		{
			// e.g. user "a" and password "b" become "a:b", which is sent as "Basic " followed by
			// its Base64 form.
			byteArray = (username + ":" + password).getBytes( "UTF-8" );
		}
		catch( UnsupportedEncodingException ex )
		{
			byteArray = "".getBytes();
			Log.e( "HttpClientWrapper", "Could not set Basic Auth header: " + ex.getMessage() );
		}

		// NO_WRAP keeps the encoded value on one line, as a header value must be.
		final String basic = "Basic "+Base64.encodeToString( byteArray, Base64.NO_WRAP );
		addHeader( "Authorization", basic );
	}

	/**
	 * Checks whether the URI uses the bundle scheme.
	 * 
	 * @param uri
	 * @return
	 */
	private boolean canFetchFromBundle( URI uri )
	{
		// The match is case-insensitive, so "BUNDLE" counts too. A null uri from a failed parse
		// counts as a network url.
		return ( uri != null && uri.getScheme() != null && uri.getScheme().equalsIgnoreCase( "bundle" ) );
	}

	private byte[] fetchFromBundle( URI uri )
	{
		String filePath = uri.getPath();

		if ( filePath.startsWith( "/" ) )
		{
			filePath = filePath.substring( 1, filePath.length() );
		}

		if ( filePath.endsWith( ".png" ) )
		{
			// indexOf finds the first ".png", so a name like a.png.png is cut to "a".
			int extensionIndex = filePath.indexOf( ".png" );
			filePath = filePath.substring(0, extensionIndex);
		}

		byte[] bs = null;
		try
		{
			int id;
			InputStream input;

			Resources r = MainApplication.getAppContext().getResources();
			String packageName = MainApplication.getAppContext().getPackageName();

			// getIdentifier returns 0 when no drawable has that name, which sends the lookup on to
			// the assets.
			if( ( id = r.getIdentifier( filePath, "drawable", packageName) ) != 0 )
			{
				input = r.openRawResource( id );
			}
			else
			{
				AssetManager assetManager = MainApplication.getAppContext().getAssets();
				input = assetManager.open( filePath );
			}

			// The array is sized by available() and filled by one read.
			int size = input.available();
			bs = new byte[size];
			input.read( bs );
			input.close();
		}
		catch ( Exception e )
		{
			// Any failure, including a missing asset, returns null, which getImage and get turn
			// into their not-found failure.
			Log.e( "HttpClientWrapper", "Could not fetch from Bundle: " + e.getMessage() );
			bs = null;
		}

		return bs;

	}

	/**
	 * Get a URI for a String.
	 * 
	 * @param urlString
	 * @return
	 */
	private URI uriFromString( String urlString )
	{
		URI uri = null;
		try
		{
			uri = new URI( urlString );
		}
		catch ( URISyntaxException ex )
		{
			// On a parse error the method returns null, and canFetchFromBundle treats that as a
			// network url.
			Log.e( "HttpClientWrapper", "Could not parse URI going into canFetchFromBundle: " + ex.getMessage() );
		}
		return uri;
	}

	/**
	 * Utility method for the handler
	 * 
	 * @param handler
	 * @return
	 */
	private Response.Listener< String > getResponseHandler( final IHttpRequestHandler handler )
	{
		return new Response.Listener< String >()
		{

			@Override
			public void onResponse( String string )
			{
				handler.onSuccess( string );
			}
		};
	}

	/**
	 * Utility method for the handler
	 * 
	 * @param handler
	 * @return
	 */
	private Response.ErrorListener getErrorHandler( final IHttpRequestHandler handler )
	{
		return new Response.ErrorListener()
		{

			@Override
			public void onErrorResponse( VolleyError error )
			{
				handler.onFailure( error );
			}
		};
	}

	/**
	 * Removes the cached response for the url.
	 * 
	 * @param url
	 */
	@Override
	public void removeUrlFromCache( String url )
	{
		// Requests are cached under their resolved url.
		requestQueue.getCache().remove( resolveAbsoluteUrl( url ) );
	}


	/**
	 * Clears cookies, headers, the request cache and the bitmap cache
	 */
	@Override
	public void clearCache()
	{
		// Headers are cleared too, so later requests carry no User-Agent, language, custom or
		// Authorization entries until they are added again.
		cookieManager.getCookieStore().removeAll();
		headers.clear();

		requestQueue.getCache().clear();
		// Also empties the shared bitmap cache that getImage checks first.
		BitmapLruCache.getLruCache().evictAll();
	}

	/**
	 * Empties the same static cookie store as clearCache, but leaves headers and caches alone.
	 */
	public void clearCookies()
	{
		CookieManager manager = getCookieManager();
		manager.getCookieStore().removeAll();
	}

	/**
	 * Getter for headers in order to update them if needed
	 * @return headers if need to be update
	 */
	public HashMap<String, String> getHeaders()
	{
		// Returns the live map, not a copy, so edits reach every request sent afterwards.
		return headers;
	}

	@Override
	public void synchronizeWebViewCookies(Context context)
	{
		List<HttpCookie> javaCookies = cookieManager.getCookieStore().getCookies();

		// create WebView cookie manager
		CookieSyncManager.createInstance(context);
		android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();
		for (HttpCookie javaCookie : javaCookies) {
			// Only name, value and domain are copied into the WebView store, keyed by domain;
			// path, expiry and the secure flag are not passed on.
			String cookieString = javaCookie.getName() + "=" + javaCookie.getValue() + "; domain=" + javaCookie.getDomain();
			webkitCookieManager.setCookie(javaCookie.getDomain(), cookieString);
		}
		// sync writes the copied cookies to the WebView's persistent storage.
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public CookieManager getCookieManager() {
		return cookieManager;
	}

}
