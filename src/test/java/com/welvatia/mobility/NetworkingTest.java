/*
 * A shared `HttpClientWrapper` resolves relative paths against its base URI, both for the drawer's
 * icon downloads and for plain GET requests. The Volley disk cache stores each response under its
 * full URL. `removeUrlFromCache` accepts the same relative name and deletes that cached file.
 */
package com.welvatia.mobility;

import static com.welvatia.mobility.AppDriver.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import com.android.volley.toolbox.DiskBasedCache;
import com.welvatia.mobility.networking.DownloadBitmapCommand;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.IHttpRequestHandler;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shared client's links relative to its base, as the drawer's icons and the screens' requests use them. */
@RunWith(RobolectricTestRunner.class)
public class NetworkingTest extends AppDriver {

    @Test
    public void relativeLinksReachTheServerAndLeaveTheCacheByTheSameName() throws Exception {
        HttpClientWrapper client = new HttpClientWrapper(Uri.parse("http://127.0.0.1:8480/mpdt"));
        // The download command is given only a relative path, so it depends on this shared client
        // being registered before `execute`.
        HttpClientWrapper.setSharedClient(client);
        Bitmap[] icon = new Bitmap[1];
        new DownloadBitmapCommand("images/tasks.png", new DownloadBitmapCommand.OnBitmapDownloadHandler() {
            @Override
            public void onBitmapDownloaded(Bitmap bitmap) {
                icon[0] = bitmap;
            }

            @Override
            public void onBitmapDownloadFailure(String message) {
                // A download failure becomes an assertion error carrying the message, instead of
                // silently leaving `icon[0]` null.
                throw new AssertionError(message);
            }
        }).execute();
        waitFor("the icon", () -> icon[0] != null);

        boolean[] answered = {false};
        client.get("Branding", new IHttpRequestHandler() {
            @Override
            public void onSuccess(String body) {
                answered[0] = true;
            }

            @Override
            public void onFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        waitFor("the branding", () -> answered[0]);
        // `DiskBasedCache` derives a file name from a key, so a new instance over the same
        // `volley` folder finds the file stored for the full URL.
        File cached = new DiskBasedCache(new File(app().getCacheDir(), "volley")).getFileForKey("http://127.0.0.1:8480/mpdt/Branding");
        assertTrue(cached.exists());
        // Removal is asked for by the relative name, yet it deletes the file keyed by the full
        // URL.
        client.removeUrlFromCache("Branding");
        assertFalse(cached.exists());
    }
}
