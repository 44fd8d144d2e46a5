/*
 * Checks how the app-code update that follows sign-in fetches, unpacks and keeps the zipped web
 * code. Each test signs in against the in-process servers that AppDriver starts, or points the
 * update at a one-off local server through setAppCodeRefsUrl. It then runs AppUpdateActivity and
 * inspects the ApplicationActivity it hands over to: the intent flag saying whether app code is
 * present, the files under www in the files directory, and the ETag kept in preferences.
 */
package com.welvatia.mobility;

import static com.welvatia.mobility.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.welvatia.mobility.application.MainApplication;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest extends AppDriver {

    /**
     * Tests point the refs URL at servers that are stopped by the time they end, so the setting is
     * undone after each one.
     */
    @After
    public void tearDown() {
        MobileToolsApplication.setAppCodeRefsUrl(null);
    }

    /**
     * The ETag of the archive last unpacked, or null when none has been kept.
     */
    private static String keptETag() {
        return MainApplication.getInstance().getPreferences().getString(AppCodeManager.ZIP_ETAG_DEFAULTS_KEY, null);
    }

    @Test
    public void appCodeIsUnpackedThenFoundUpToDate() throws Exception {
        Activity update = signIn("acme", "jsmith", "secret");
        Activity main = after(update);
        assertTrue(main instanceof ApplicationActivity);
        assertTrue(main.getIntent().getBooleanExtra(ApplicationActivity.HAS_APP_CODE_EXTRA_NAME, false));
        File index = new File(app().getFilesDir(), "www/app/index.html");
        assertTrue(index.isFile());
        String eTag = keptETag();
        assertNotNull(eTag);

        // Up to date: nothing is downloaded again, so a file added since stays.
        File marker = new File(app().getFilesDir(), "www/marker");
        // createNewFile returns true only when the file did not exist, so finding the marker
        // afterwards shows www was not replaced.
        assertTrue(marker.createNewFile());
        Activity again = after(start(new android.content.Intent(app(), AppUpdateActivity.class)));
        assertTrue(again.getIntent().getBooleanExtra(ApplicationActivity.HAS_APP_CODE_EXTRA_NAME, false));
        assertTrue(marker.exists());
        assertEquals(eTag, keptETag());
    }

    /** The update from a server that answers every request with this archive under this ETag. */
    private static Activity updateFrom(byte[] archive, String eTag) throws Exception {
        // The server answers every path and method with the same archive and ETag, and it is
        // stopped in finally even when the wait times out.
        HttpServer server = answering(200, archive, "ETag", eTag);
        try {
            MobileToolsApplication.setAppCodeRefsUrl(url(server));
            // after waits for AppUpdateActivity to finish, so the update has fully ended before
            // the server stops.
            return after(start(new android.content.Intent(app(), AppUpdateActivity.class)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void archiveWithoutFolderEntriesIsUnpackedAndABrokenOneKeepsTheWorkingCode() throws Exception {
        after(signIn("acme", "jsmith", "secret"));
        StringBuilder page = new StringBuilder();
        // The fixed seed gives the same 4,000 letters on every run. Random letters compress
        // poorly, so the entry's data fills most of the archive and cutting it in half lands
        // inside that data.
        Random letters = new Random(7);
        for (int i = 0; i < 4000; i++) {
            page.append((char) ('a' + letters.nextInt(26)));
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            // Only the file entry is written, with no entry for its folder, so the unpacking must
            // create the parent folders itself.
            zip.putNextEntry(new ZipEntry("app/index.html"));
            zip.write(page.toString().getBytes());
        }
        File index = new File(app().getFilesDir(), "www/app/index.html");

        Activity main = updateFrom(zipped.toByteArray(), "\"v2\"");
        assertTrue(main.getIntent().getBooleanExtra(ApplicationActivity.HAS_APP_CODE_EXTRA_NAME, false));
        assertEquals(page.toString(), new String(Files.readAllBytes(index.toPath())));
        assertEquals("\"v2\"", keptETag());

        // The next archive breaks off part-way.
        main = updateFrom(Arrays.copyOf(zipped.toByteArray(), zipped.size() / 2), "\"v3\"");
        // A half archive has no end, so unpacking fails, and the earlier index.html and the "v2"
        // ETag must both remain.
        assertTrue(main.getIntent().getBooleanExtra(ApplicationActivity.HAS_APP_CODE_EXTRA_NAME, false));
        assertEquals(page.toString(), new String(Files.readAllBytes(index.toPath())));
        assertEquals("\"v2\"", keptETag());
    }

    @Test
    public void unreachableCodeWithNoLocalCopyAlertsAndGoesOnWithout() throws Exception {
        // Nothing normally listens on port 1 of the loopback address, so fetching the app code
        // fails.
        MobileToolsApplication.setAppCodeRefsUrl("http://127.0.0.1:1");
        Activity update = signIn("acme", "jsmith", "secret");
        waitFor("the alert", () -> alert() != null);
        // Dismissing the alert lets the update go on, and after then collects the activity it
        // started.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity main = after(update);
        // The default of true makes this fail when the extra is missing as well as when it is
        // true.
        assertFalse(main.getIntent().getBooleanExtra(ApplicationActivity.HAS_APP_CODE_EXTRA_NAME, true));
    }
}
