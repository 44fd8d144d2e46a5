package com.welvatia.mobility.networking;

import android.util.Log;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class CookieSync
{
	public static final String REFS_SESSION_ID_COOKIE_NAME = "REFSSessionID";

	/* This method iterates through the default cookie bank and finds
	 * the REFSSessionID cookie. It then duplicates the cookie and
	 * adds it back to the manager with the specified domain.
	* @param tabsDomainsList list of tab domains
	* */
	public static void duplicateDefaultCookies( List<String> tabsDomainsList )
	{
		// getSharedClient returns null until setSharedClient has been called, so the shared client
		// must be set before this runs.
		IHttpClient currentClient = HttpClientWrapper.getSharedClient();
		CookieManager manager = currentClient.getCookieManager();

		// Get the default cookie
		HttpCookie selectedCookie = null;
		List<HttpCookie> cookies = manager.getCookieStore().getCookies();
		for( HttpCookie cookie : cookies )
		{
			if( cookie.getName().equals( REFS_SESSION_ID_COOKIE_NAME ) )
			{
				selectedCookie = cookie;
				// Only the first cookie with this name is used, even if the store holds several
				// for different domains.
				break;
			}
		}

		// Copy cookie with new domain
		if( selectedCookie != null && tabsDomainsList != null )
		{
			for ( String domain : tabsDomainsList )
			{
				// Only the name, value, domain and secure flag carry over; path, max age and other
				// attributes of the original are not copied.
				HttpCookie newDomainRefsSessionCookie = new HttpCookie( selectedCookie.getName(), selectedCookie.getValue() );
				newDomainRefsSessionCookie.setDomain( domain );
				newDomainRefsSessionCookie.setSecure( selectedCookie.getSecure() );

				try
				{
					// The domain string itself serves as the store URI; a domain that fails to
					// parse is logged and skipped, and the loop goes on.
					manager.getCookieStore().add( new URI( domain ), newDomainRefsSessionCookie );
				}
				catch ( URISyntaxException ex )
				{
					Log.e( "CookieSync", "Could not parse URI going into canFetchFromBundle: " + ex.getMessage() );
				}
			}
		}
	}
}
