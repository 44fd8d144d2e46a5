package com.welvatia.mobility;

import static com.welvatia.mobility.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.welvatia.mobility.application.MainApplication;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest extends AppDriver {

    @After
    public void tearDown() {
        MobileToolsApplication.setAppCodeRefsUrl(null);
    }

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
        assertTrue(marker.createNewFile());
        Activity again = after(start(new android.content.Intent(app(), AppUpdateActivity.class)));
        assertTrue(again.getIntent().getBooleanExtra(ApplicationActivity.HAS_APP_CODE_EXTRA_NAME, false));
        assertTrue(marker.exists());
        assertEquals(eTag, keptETag());
    }

    @Test
    public void unreachableCodeWithNoLocalCopyAlertsAndGoesOnWithout() throws Exception {
        MobileToolsApplication.setAppCodeRefsUrl("http://127.0.0.1:1");
        Activity update = signIn("acme", "jsmith", "secret");
        waitFor("the alert", () -> alert() != null);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity main = after(update);
        assertFalse(main.getIntent().getBooleanExtra(ApplicationActivity.HAS_APP_CODE_EXTRA_NAME, true));
    }
}
