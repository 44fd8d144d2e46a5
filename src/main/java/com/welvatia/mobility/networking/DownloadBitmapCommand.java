package com.welvatia.mobility.networking;

import android.graphics.Bitmap;

/**
 * Adapts the shared client's package-private bitmap callback to the public
 * OnBitmapDownloadHandler.
 */
public class DownloadBitmapCommand
{
	public interface OnBitmapDownloadHandler
	{
		void onBitmapDownloaded(  Bitmap bitmap );

		void onBitmapDownloadFailure( String uri );
	}

	private String url;
	private OnBitmapDownloadHandler postDownloadHandler;

	/**
	 * contructs the dl command handler object
	 *
	 * @param url                  The url
	 * @param onPostDownloadHandler The handler
	 *
     */
	public DownloadBitmapCommand( String url, OnBitmapDownloadHandler onPostDownloadHandler )
	{
		this.url = url;
		this.postDownloadHandler = onPostDownloadHandler;
	}


	/**
	 * This method will execute the download using our HTTP Client Wrapper implementation while passing on a callback handler
	 */
	public void execute()
	{
		// Needs setSharedClient to have been called first, since getSharedClient returns null
		// until then.
		HttpClientWrapper.getSharedClient().getImage( this.url, new IBitmapDownloadHandler()
		{
			@Override
			public void onDownloadComplete( Bitmap result )
			{
				postDownloadHandler.onBitmapDownloaded( result );
			}

			@Override
			public void onDownloadFailed( String data )
			{
				// The client's failure message is dropped; the handler gets the url as it was
				// passed to this command.
				postDownloadHandler.onBitmapDownloadFailure( url );
			}
		} );
	}
}
