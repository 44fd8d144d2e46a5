package com.welvatia.mobility;

import static com.welvatia.mobility.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        startServer();
    }

    /** Customer ID, then user name and password, through CPS and Refs, on to the app-code update. */
    @Test
    public void customerSignsInThroughTheStandIns() throws Exception {
        Activity login = launch();
        type(login, R.id.customerIdField, "acme");
        click(login, R.id.submitButton);
        waitFor("the user-name screen", () -> shown(login, R.id.username));
        assertEquals("Not with customer acme?", text(login, R.id.customer));

        type(login, R.id.username, "jsmith");
        type(login, R.id.password, "secret");
        click(login, R.id.login);
        waitFor("sign-in", () -> login.isFinishing());

        Activity update = next(login);
        assertTrue(update instanceof AppUpdateActivity);
        assertTrue(CookieManager.getInstance().getCookie("http://127.0.0.1/").contains("REFSSessionID="));
    }
}
