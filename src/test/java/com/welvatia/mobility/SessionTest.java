/*
 * Covers logging out from the main screen and signing in again after a session times out.
 * mainScreen reaches the main screen either through the demo customer id or by signing in, then
 * waits for the drawer's tabs. The log-out tests click the logout label, confirm each alert, and
 * use loggedOutTo to check the login screen and the cleared shared WebView. The timeout test
 * expires the sessions, then takes the sign-in-again dialog through a refusal with no provider, a
 * wrong password and the right one.
 */
package com.welvatia.mobility;

import static com.welvatia.mobility.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.ILoginProvider;
import com.welvatia.mobility.login.LoginActivity;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.ui.fragments.SessionTimeoutDialogFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppDriver {

    /**
     * The demo customer needs no user name or password: submitting its id is enough to reach the
     * update screen; every other customer signs in as jsmith with secret.
     */
    private static Activity mainScreen(String customer) throws Exception {
        Activity update;
        if (customer.equals("demo")) {
            Activity login = launch();
            type(login, R.id.customerIdField, "demo");
            click(login, R.id.submitButton);
            update = after(login);
        } else {
            update = signIn(customer, "jsmith", "secret");
        }
        Activity main = after(update);
        // The drawer list getting an adapter is what marks the tabs as loaded, here and in the
        // timeout test.
        waitFor("the tabs", () -> ((ListView) main.findViewById(R.id.drawerList)).getAdapter() != null);
        return main;
    }

    private static void confirm() throws InterruptedException {
        waitFor("a dialog", () -> alert() != null);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the next dialog or screen
        // check sees its result.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    private static void loggedOutTo(Activity main) throws Exception {
        Activity login = after(main);
        assertTrue(login instanceof LoginActivity);
        // The intent's flags must equal FLAG_FROM_LOGOUT alone; any other flag set with it fails
        // the check.
        assertEquals(LoginActivity.FLAG_FROM_LOGOUT, login.getIntent().getFlags());
        assertNull(MobileToolsApplication.getSharedCordovaWebView());
    }

    @Test
    public void logOutFromTheDrawerHeaderSavesTheCacheAndClearsTheWebView() throws Exception {
        Activity main = mainScreen("acme");
        // An entry is put in the native data cache so that a non-empty cache file after logout
        // shows the cache was written out.
        NativeDataCacheManager.getCacheManager().putDataForIdentifier(new JSONArray("[\"kept\"]"), "key");
        click(main, R.id.logoutLabel);
        assertEquals(app().getString(R.string.mf_generic_Are_you_sure_you_want_to_exit_), shadowOf(alert()).getMessage().toString());
        confirm();
        loggedOutTo(main);
        assertTrue(NativeDataCacheManager.getCacheManager().getCacheFile(app()).length() > 0);
        // Logging out again finds nothing left to end.
        MainApplication.getInstance().getUserAccount().logout();
    }

    @Test
    public void demoCustomerIsWarnedBeforeLoggingOut() throws Exception {
        Activity main = mainScreen("demo");
        click(main, R.id.logoutLabel);
        // Demo mode asks twice: first the leaving-demo warning, then the usual exit question, each
        // confirmed in turn.
        assertEquals(app().getString(R.string.mf_demo_LeavingDemoModeWarning), shadowOf(alert()).getMessage().toString());
        confirm();
        assertEquals(app().getString(R.string.mf_generic_Are_you_sure_you_want_to_exit_), shadowOf(alert()).getMessage().toString());
        confirm();
        loggedOutTo(main);
    }

    private static AlertDialog signInAgainDialog(Activity main) throws InterruptedException {
        // Waits until the fragment found by its tag has a dialog that is showing; the fragment
        // alone being present is not enough.
        waitFor("the sign-in dialog", () -> {
            DialogFragment f = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager()
                    .findFragmentByTag(SessionTimeoutDialogFragment.SESSION_TIMEOUT_FRAGMENT_TAG);
            return f != null && f.getDialog() != null && f.getDialog().isShowing();
        });
        // Looked up again because waitFor only reports whether its condition held, not the
        // fragment it found.
        DialogFragment f = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag(SessionTimeoutDialogFragment.SESSION_TIMEOUT_FRAGMENT_TAG);
        return (AlertDialog) f.getDialog();
    }

    @Test
    public void timedOutSessionAsksAgainAndRunsTheWaitingRequest() throws Exception {
        Activity update = signIn("acme", "jsmith", "secret");
        // Sessions are expired before the main screen loads, so that requests made with the old
        // session are refused and the sign-in-again dialog appears.
        expireSessions();
        Activity main = after(update);

        // With no sign-in provider, signing in again is refused.
        UserAccount account = MainApplication.getInstance().getUserAccount();
        // Kept so it can be put back once the provider-less attempt has been refused.
        ILoginProvider provider = account.getLoginProvider();
        account.setLoginProvider(null);
        AlertDialog providerless = signInAgainDialog(main);
        providerless.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refusal must be a new alert, not the sign-in dialog itself, and must carry
        // mf_login_AuthenticationFailed.
        waitFor("the refusal", () -> alert() != null && alert() != providerless
                && shadowOf(alert()).getMessage().toString().equals(app().getString(R.string.mf_login_AuthenticationFailed)));
        alert().dismiss();
        account.setLoginProvider(provider);

        AlertDialog dialog = signInAgainDialog(main);
        // The user name from the earlier sign-in is already filled in; only the password is typed.
        assertEquals("jsmith", ((EditText) dialog.findViewById(R.id.usernameEdit)).getText().toString());
        ((EditText) dialog.findViewById(R.id.passwordEdit)).setText("wrong");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the refusal", () -> alert() != null && alert() != dialog
                && shadowOf(alert()).getMessage().toString().equals(app().getString(R.string.mf_login_AuthenticationFailed)));
        alert().dismiss();

        AlertDialog again = signInAgainDialog(main);
        ((EditText) again.findViewById(R.id.passwordEdit)).setText("secret");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the tabs", () -> ((ListView) main.findViewById(R.id.drawerList)).getAdapter() != null);
    }
}
