/*
 * Checks that the JDA, Cognos and OpenAccess sign-in providers each refuse a wrong password and
 * accept the right one on the login screens, and that auto-detection sets the provider from the
 * customer record. The sign-in tests share one helper. It installs the provider on the
 * application's UserAccount before choosing a customer, then makes a bad attempt and a good one on
 * the same login activity. tearDown turns auto-detection off after every test, including the one
 * test that turns it on.
 */
package com.welvatia.mobility;

import static com.welvatia.mobility.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.ILoginProvider;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.networking.cognos.CognosLoginProvider;
import com.welvatia.mobility.networking.jda.JdaLoginProvider;
import com.welvatia.mobility.networking.openaccess.OpenAccessLoginProvider;
import com.welvatia.mobility.networking.refs.RefsLoginProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-in providers other apps install, each against its stand-in, through the sign-in screens. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest extends AppDriver {

    @After
    public void tearDown() {
        account().setAutoDetect(false);
    }

    /**
     * Fetched from the application instance on each call rather than kept in a field.
     */
    private static UserAccount account() {
        return MainApplication.getInstance().getUserAccount();
    }

    /** A wrong password shows mf_login_BadCredentials; the right one goes on to the app-code update. */
    private static void signsInAndRefusesBadCredentials(String customer, ILoginProvider provider) throws Exception {
        launch();
        account().setLoginProvider(provider);
        Activity login = customerChosen(customer);

        type(login, R.id.username, "mjones");
        type(login, R.id.password, "wrong");
        click(login, R.id.login);
        // A wrong password must leave the screen open and raise an alert whose text is exactly the
        // mf_login_BadCredentials string.
        waitFor("the refusal", () -> alert() != null);
        assertEquals(app().getString(R.string.mf_login_BadCredentials), shadowOf(alert()).getMessage().toString());
        alert().dismiss();

        // Only the password is retyped; the user-name field still holds mjones from the first
        // attempt, which the final getUserName check expects.
        type(login, R.id.password, "letmein");
        click(login, R.id.login);
        // Success shows as the login activity finishing; the activity after it must be
        // AppUpdateActivity.
        waitFor("sign-in", () -> login.isFinishing());
        assertTrue(next(login) instanceof AppUpdateActivity);
        assertEquals("mjones", account().getUserName());
    }

    @Test
    public void jdaSignsInWithBasicAuth() throws Exception {
        signsInAndRefusesBadCredentials("jda", new JdaLoginProvider());
    }

    @Test
    public void cognosSignsInThroughRdsLogon() throws Exception {
        signsInAndRefusesBadCredentials("cognos", new CognosLoginProvider());
    }

    @Test
    public void openAccessSignsInThroughItsAuthenticationService() throws Exception {
        signsInAndRefusesBadCredentials("openaccess", new OpenAccessLoginProvider());
    }

    @Test
    public void autoDetectionChoosesTheProviderByTheRecordsUrls() throws Exception {
        Activity login = launch();
        account().setAutoDetect(true);
        // Each row pairs a customer id with the exact provider class auto-detection must choose
        // for it; acme must get RefsLoginProvider.
        Object[][] expected = {{"jda", JdaLoginProvider.class}, {"cognos", CognosLoginProvider.class},
                {"openaccess", OpenAccessLoginProvider.class}, {"acme", RefsLoginProvider.class}};
        for (Object[] customer : expected) {
            // All four ids are entered on one login activity; the customer control is clicked,
            // when shown, before the next id is typed.
            if (shown(login, R.id.customer)) {
                click(login, R.id.customer);
            }
            type(login, R.id.customerIdField, (String) customer[0]);
            click(login, R.id.submitButton);
            waitFor("the user-name screen", () -> shown(login, R.id.username));
            // Classes are compared exactly, so a subclass of the expected provider fails.
            assertEquals(customer[1], account().getLoginProvider().getClass());
        }
    }
}
