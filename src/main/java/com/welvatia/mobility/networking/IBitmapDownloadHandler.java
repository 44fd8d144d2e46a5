/*
 * Package-private callback through which getImage reports a decoded bitmap or a failure message.
 */
package com.welvatia.mobility.networking;

import android.graphics.Bitmap;

interface IBitmapDownloadHandler
{
	void onDownloadComplete( Bitmap response );

    void onDownloadFailed( String message );
}
