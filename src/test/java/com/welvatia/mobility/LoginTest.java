/*
 * Runs the sign-in flow end to end against the in-process servers that AppDriver starts: the
 * customer-ID lookup, the user-name and password screen, Refs sign-in and the hand-over to
 * AppUpdateActivity. Tests drive the real views through AppDriver's type, click and waitFor. They
 * then check what the user would see, such as shown views, error text, toasts and alerts, and what
 * the app keeps, such as the UserAccount, stored preferences, cookies and branding. Values stored
 * on the UserAccount decide which screen launch opens. One test calls Refs directly with a
 * hand-built customer record to feed it a reply from a server of the test's own.
 */
package com.welvatia.mobility;

import static com.welvatia.mobility.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;
import com.welvatia.mobility.networking.refs.Refs;
import com.welvatia.mobility.util.BrandingManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppDriver {

    /**
     * The account that MainApplication holds, which tests both seed and read directly.
     */
    private static UserAccount account() {
        return MainApplication.getInstance().getUserAccount();
    }

    /**
     * Expected texts come from the app's resources, so the assertions hold whatever the wording.
     */
    private static String string(int id) {
        return app().getString(id);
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

        assertTrue(next(login) instanceof AppUpdateActivity);
        // Sign-in must leave the Refs session cookie in the WebView cookie store for the loopback
        // host the servers run on.
        assertTrue(CookieManager.getInstance().getCookie("http://127.0.0.1/").contains("REFSSessionID="));
        assertEquals("store-12", com.welvatia.mobility.networking.refs.Refs.getAccount().getDefaultSiteId());
    }

    @Test
    public void storedCustomerOpensOnTheUserNameScreenButAStoredDemoOneDoesNot() throws Exception {
        // With a customer already stored, launch opens on the user-name screen and skips the
        // customer ID.
        account().setStoredCustomerId("acme");
        Activity login = launch();
        assertTrue(shown(login, R.id.username));

        // Adding the demo flag sends launch back to the customer-ID screen, even though the ID is
        // still stored.
        account().setStoredCustomerDemoFlag(true);
        assertTrue(shown(launch(), R.id.customerIdField));
    }

    @Test
    public void customerBrandingSetsThemeColourAndLogo() throws Exception {
        Activity login = customerChosen("acme");

        // The colour is kept as a hex string, and the background shows it as an opaque ARGB int:
        // 0xFF followed by the same six digits.
        assertEquals("#2E7D32", BrandingManager.getStoredCustomerThemeColor());
        View background = login.findViewById(R.id.login_background);
        assertEquals(0xFF2E7D32, ((ColorDrawable) background.getBackground()).getColor());
        ImageView logo = (ImageView) login.findViewById(R.id.jda_logo);
        // The test waits here because the logo becomes visible only after its image has loaded.
        waitFor("the logo", () -> logo.getVisibility() == View.VISIBLE);
        assertNotNull(((android.graphics.drawable.BitmapDrawable) logo.getDrawable()).getBitmap());
        assertEquals(View.GONE, login.findViewById(R.id.branding).getVisibility());

        // Without a customer the branding is cleared, and the caller goes on.
        boolean[] wentOn = {false};
        // A one-element array lets the lambda record the call, since locals that a lambda captures
        // must be effectively final. The assert straight after needs the callback to have run by
        // the time loadCustomerBranding returns.
        BrandingManager.loadCustomerBranding(null, () -> wentOn[0] = true);
        assertTrue(wentOn[0]);
        assertNull(BrandingManager.getStoredCustomerThemeColor());
    }

    @Test
    public void rotatingDuringTheLookupOrTheSignInCarriesOn() throws Exception {
        Activity login = launch();
        // The controller is fetched once and reused, because recreate keeps the same controller
        // and swaps in a new activity, as a rotation would.
        ActivityController<? extends Activity> screen = lifecycle(login);
        type(login, R.id.customerIdField, "acme");
        click(login, R.id.submitButton);
        // Recreating right after the click catches the customer lookup still in flight, and the
        // new instance must still reach the user-name screen.
        Activity turned = screen.recreate().get();
        waitFor("the user-name screen", () -> shown(turned, R.id.username));

        type(turned, R.id.username, "jsmith");
        type(turned, R.id.password, "secret");
        click(turned, R.id.login);
        // The same again during sign-in: the recreated screen is the one that must finish and
        // start AppUpdateActivity.
        Activity again = screen.recreate().get();
        waitFor("sign-in", () -> again.isFinishing());
        assertTrue(next(again) instanceof AppUpdateActivity);
    }

    @Test
    public void siteDataWithoutItsDataFailsTheSignIn() throws Exception {
        // A server that reports success but sends none of the account's data, and it gives this
        // reply to every request.
        HttpServer refs = answering(200, "{\"success\": true}".getBytes());
        try {
            // The record's uri and its single refs url both point at the one-off server, so Refs
            // talks only to it.
            account().setCustomerRecord(new CPSCustomerRecord(new JSONObject("{\"id\": 9, \"demo\": false, \"customerIdentifier\": \"odd\","
                    + " \"uri\": \"" + url(refs) + "\", \"urls\": [{\"id\": 9, \"name\": \"refs\", \"url\": \"" + url(refs) + "\"}]}")));
            // The handler adds to a list, so the assert can see which callback ran and how many
            // times.
            List<String> outcomes = new ArrayList<>();
            Refs.getAccount().login("jsmith", "secret", "odd", new IRequestHandler() {
                @Override
                public void requestSucceeded() {
                    outcomes.add("signed in");
                }

                @Override
                public void requestFailed(String message) {
                    outcomes.add("refused");
                }
            });
            waitFor("the outcome", () -> !outcomes.isEmpty());
            // Success alone is not enough: without the site data the sign-in must be refused, and
            // refused exactly once.
            assertEquals("[refused]", outcomes.toString());
        } finally {
            // Stopped in finally so that a failed assert does not leave the port bound.
            refs.stop(0);
        }
    }

    @Test
    public void customerIdMistakesShowTheirMessages() throws Exception {
        Activity login = launch();
        // An empty field is caught before any request is made, so the message is there as soon as
        // click returns.
        click(login, R.id.submitButton);
        assertEquals(string(R.string.mf_cps_NoCustomerIdPresent), text(login, R.id.customerErrorMsg));

        type(login, R.id.customerIdField, "nobody");
        click(login, R.id.submitButton);
        // An unknown customer ID, which the label expects the lookup to answer with a 404, shows
        // the not-found message.
        waitFor("404", () -> text(login, R.id.customerErrorMsg).equals(string(R.string.mf_cps_CustomerIdNotFound)));

        type(login, R.id.customerIdField, "norefs");
        click(login, R.id.submitButton);
        // A customer record without a refs entry in its urls is refused as an invalid entry, and
        // the error stays on screen.
        waitFor("the record without refs", () -> text(login, R.id.customerErrorMsg).equals(string(R.string.mf_cps_InvalidCPSEntry)));
        assertTrue(shown(login, R.id.customerErrorMsg));
    }

    @Test
    public void demoCustomerBypassesSignIn() throws Exception {
        Activity login = launch();
        type(login, R.id.customerIdField, "demo");
        click(login, R.id.submitButton);
        // The demo customer finishes the login screen with no user name or password entered.
        waitFor("the app to open", () -> login.isFinishing());
        assertTrue(next(login) instanceof AppUpdateActivity);
        // Demo sign-in fills the account with the Demo user and marks it as signed in.
        assertEquals("Demo", account().getUserName());
        assertTrue(account().isLoggedIn());
    }

    @Test
    public void missingValuesAndBadCredentialsAreReported() throws Exception {
        account().setStoredCustomerId("acme");
        Activity login = launch();
        // The user-name and password checks show toasts before any request is made, so each one
        // can be read right after click.
        click(login, R.id.login);
        assertEquals(string(R.string.mf_login_NoUserNameEntered), ShadowToast.getTextOfLatestToast());
        type(login, R.id.username, "jsmith");
        click(login, R.id.login);
        assertEquals(string(R.string.mf_login_NoPasswordEntered), ShadowToast.getTextOfLatestToast());

        type(login, R.id.password, "wrong");
        click(login, R.id.login);
        // Bad credentials are reported in an alert rather than a toast, and the login button is
        // enabled again afterwards.
        waitFor("the refusal", () -> alert() != null);
        assertEquals(string(R.string.mf_login_BadCredentials), shadowOf(alert()).getMessage().toString());
        assertTrue(login.findViewById(R.id.login).isEnabled());

        // The stored customer ID is removed behind the screen's back, so the next click finds no
        // customer and asks for one.
        MainApplication.getInstance().getPreferences().edit().remove("customerId").commit();
        click(login, R.id.login);
        assertEquals(string(R.string.mf_cps_PleaseEnterCustomer), ShadowToast.getTextOfLatestToast());
        assertNotNull(login);
    }
}
