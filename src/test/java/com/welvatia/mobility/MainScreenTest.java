/*
 * Robolectric tests that drive the main screen through its navigation drawer, footer list, back
 * button and web views, checking which fragment sits in the main container and what each WebView
 * last loaded. The helpers share one pattern: a click or callback only posts work, so
 * `shownScreen` drains the main looper before reading the fragment in `R.id.main`, and `open`
 * clicks a drawer row and then reads through it. `pageLoaded` replays a WebView's page callbacks
 * by hand so code hooked to page completion runs. `tearDown` clears two static switches on
 * `MobileToolsApplication`, which outlive a single test.
 */
package com.welvatia.mobility;

import static com.welvatia.mobility.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvatia.MobileEmployee.StubCordovaActivity;
import com.welvatia.mobility.login.LoginActivity;
import com.welvatia.mobility.ui.activities.MainActivity;
import com.welvatia.mobility.ui.fragments.UnsupportedFragment;
import com.welvatia.mobility.ui.fragments.WebViewFragment;
import com.welvatia.mobility.ui.fragments.resource.NavigationDrawerFragment;
import com.welvatia.mobility.ui.fragments.resource.SettingsFragment;

import java.io.File;
import java.nio.file.Files;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppDriver {

    /**
     * Row positions in the drawer list. Every test that opens a tab through one of these relies on
     * the drawer listing its six rows in exactly this order.
     */
    private static final int TASKS = 0, TEAM = 1, NEWS = 2, PAYROLL = 3, MORE = 4, TIME_CLOCK = 5;

    @After
    public void tearDown() {
        // These flags are static, so a test that turns them on would otherwise change how every
        // later test in the run loads its tabs and page code.
        MobileToolsApplication.setUseEmbeddedAppCode(false);
        MobileToolsApplication.setUseLocalTabsJson(false);
    }

    private static ListView drawer(Activity main) {
        return (ListView) main.findViewById(R.id.drawerList);
    }

    private static Fragment shownScreen(Activity main) {
        // Fragment transactions started by a click run only when the looper is drained. Without
        // this, the fragment that was shown before the click could still be returned.
        ShadowLooper.idleMainLooper();
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main);
    }

    private static Fragment open(Activity main, int position) {
        // A null view is passed, and the position doubles as the row id, which is enough for the
        // drawer's item-click handling.
        drawer(main).performItemClick(null, position, position);
        return shownScreen(main);
    }

    private static String label(ListView list, int position) {
        // Asks the adapter for a fresh row instead of reading a laid-out child, so rows that are
        // off screen or not yet drawn can still be read.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.label)).getText().toString();
    }

    private static WebView sharedWebView() {
        // The application keeps a single Cordova web view. Sencha tab fragments attach that same
        // instance rather than creating their own.
        return (WebView) MobileToolsApplication.getSharedCordovaWebView().getView();
    }

    /** What the device's WebView reports once a page has loaded. */
    private static void pageLoaded(WebView webView) {
        // Reuses the URL the shadow last recorded, so the callbacks describe the page that was
        // actually requested.
        String url = shadowOf(webView).getLastLoadedUrl();
        shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
        // Start comes before finish, as on a device. The looper is then drained so anything
        // `onPageFinished` posts has run before the caller asserts.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void drawerListsTheTabsAndOpensTheFirstInTheSharedWebView() throws Exception {
        Activity main = mainScreen();
        ListView list = drawer(main);
        // The count matches the six position constants, from `TASKS` at 0 to `TIME_CLOCK` at 5.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Tasks", label(list, TASKS));
        // `text` reads the activity's first `R.id.label` view, which is expected to hold the
        // signed-in user's name rather than a tab label.
        assertEquals("jsmith", text(main, R.id.label));
        ImageView icon = (ImageView) list.getAdapter().getView(TASKS, null, list).findViewById(R.id.icon);
        // Icons arrive asynchronously, so this polls until the row's image view is both visible
        // and holding a drawable.
        waitFor("the icon", () -> icon.getVisibility() == View.VISIBLE && icon.getDrawable() != null);

        Fragment first = shownScreen(main);
        assertTrue(first instanceof SenchaWebViewFragment);
        // `assertSame` shows that the fragment's second child is the very web view the application
        // holds, not a new one.
        assertSame(sharedWebView(), ((ViewGroup) first.getView()).getChildAt(1));
        // Without embedded app code, the page is loaded from the `www/app` folder under the app's
        // files directory.
        assertEquals("file://" + app().getFilesDir().getAbsolutePath() + "/www/app/index.html",
                shadowOf(sharedWebView()).getLastLoadedUrl());
    }

    @Test
    public void senchaRouteIsSteeredOnceCordovaIsInjected() throws Exception {
        Activity main = mainScreen();
        assertEquals("tasks", MobileToolsApplication.getActiveRoute());
        // Until the page reports that it has finished, the fragment has nothing to inject into.
        // This callback is what triggers loading `cordova.js`.
        pageLoaded(sharedWebView());
        // The injection is itself a `javascript:` URL loaded into the same web view, so it becomes
        // the last loaded URL.
        assertTrue(shadowOf(sharedWebView()).getLastLoadedUrl().contains("loadScript('file:///android_asset/www/cordova.js')"));

        assertTrue(open(main, TEAM) instanceof SenchaWebViewFragment);
        // Moving to another Sencha tab does not reload the page. It only sets the location hash to
        // the new route through a `javascript:` URL.
        assertEquals("javascript:(function() { window.location.hash = 'team'; }());", shadowOf(sharedWebView()).getLastLoadedUrl());
    }

    @Test
    public void eachRouteOpensItsScreen() throws Exception {
        Activity main = mainScreen();
        WebViewFragment news = (WebViewFragment) open(main, NEWS);
        // A plain web tab gets its own `WebViewFragment` and its own WebView, separate from the
        // shared Cordova one.
        assertEquals("http://127.0.0.1:8480/pages/news.html", shadowOf(news.getWebView()).getLastLoadedUrl());

        UnsupportedFragment unsupported = (UnsupportedFragment) open(main, TIME_CLOCK);
        // When the router finds no screen for a tab's URI, `UnsupportedFragment` is shown, and its
        // label names the URI it missed.
        assertEquals("Router lookup miss: uri x://timeclock", ((TextView) unsupported.getView().findViewById(R.id.label)).getText().toString());

        ListView footer = (ListView) main.findViewById(R.id.stickyFooterListView);
        assertEquals("Settings", label(footer, 0));
        footer.performItemClick(null, 0, 0);
        // The footer list sits below the drawer rows. Its first row opens `SettingsFragment` in
        // the same main container.
        assertTrue(shownScreen(main) instanceof SettingsFragment);
        // One stack an item, however often items are opened.
        NavigationDrawerFragment drawerFragment = (NavigationDrawerFragment) ((FragmentActivity) main)
                .getSupportFragmentManager().findFragmentByTag(NavigationDrawerFragment.TAG);
        assertEquals(6, drawerFragment.getTabsStacks().size());

        open(main, MORE);
        // The `MORE` row replaces the drawer list's contents with a nested list that loads
        // asynchronously, hence the wait for exactly two rows.
        waitFor("the nested list", () -> drawer(main).getAdapter().getCount() == 2);
        assertEquals("Schedule", label(drawer(main), 0));
        assertEquals("Help", label(drawer(main), 1));
    }

    @Test
    public void pageBehindHttpAuthAsksForCredentials() throws Exception {
        Activity main = mainScreen();
        WebViewFragment payroll = (WebViewFragment) open(main, PAYROLL);
        String url = shadowOf(payroll.getWebView()).getLastLoadedUrl();
        HttpURLConnection refused = (HttpURLConnection) new URL(url).openConnection();
        // Confirms the page really is refused without credentials and names the realm, so the
        // dialog flow below is what lets the request through.
        assertEquals(401, refused.getResponseCode());
        assertEquals("Basic realm=\"Employee\"", refused.getHeaderField("WWW-Authenticate"));

        String[] given = new String[2];
        // Instead of resuming a real load, this handler records whatever the dialog passes to
        // `proceed`.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                given[0] = username;
                given[1] = password;
            }
        };
        // Calls the client the way the WebView would on an auth challenge, with the host and realm
        // that the dialog text is built from.
        shadowOf(payroll.getWebView()).getWebViewClient().onReceivedHttpAuthRequest(payroll.getWebView(), handler, "127.0.0.1", "Employee");
        assertEquals("The server 127.0.0.1 requires a user name and password.", ((TextView) alert().findViewById(R.id.instruction)).getText().toString());
        ((EditText) alert().findViewById(R.id.usernameEdit)).setText("jsmith");
        ((EditText) alert().findViewById(R.id.passwordEdit)).setText("secret");
        // The positive button hands the two typed fields to `handler.proceed`. The looper is then
        // drained in case that handoff is posted.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        HttpURLConnection signedIn = (HttpURLConnection) new URL(url).openConnection();
        // Replays the captured pair as a Basic `Authorization` header, the Base64 of
        // "user:password", to show the server accepts exactly what the dialog gave.
        signedIn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((given[0] + ":" + given[1]).getBytes()));
        assertEquals(200, signedIn.getResponseCode());
    }

    @Test
    public void backWalksPageHistoryThenTheTabThenEarlierItemsThenAsksToExit() throws Exception {
        Activity main = mainScreen();
        // Keeps the first tab's fragment so a later back step can be checked against this exact
        // instance.
        Fragment tasks = shownScreen(main);
        WebViewFragment news = (WebViewFragment) open(main, NEWS);
        // The user follows a link on the page.
        shadowOf(news.getWebView()).pushEntryToHistory("http://127.0.0.1:8480/pages/news.html");
        // Two history entries make `canGoBack` true. The first back press must step back within
        // the page instead of leaving the tab.
        shadowOf(news.getWebView()).pushEntryToHistory("http://127.0.0.1:8480/pages/help.html");
        assertTrue(news.getWebView().canGoBack());
        main.onBackPressed();
        assertFalse(news.getWebView().canGoBack());
        // After going back in the page, the same news fragment is still shown.
        assertSame(news, shownScreen(main));

        ((ListView) main.findViewById(R.id.stickyFooterListView)).performItemClick(null, 0, 0);
        // The footer's Settings screen is opened on top of the news tab.
        assertTrue(shownScreen(main) instanceof SettingsFragment);
        main.onBackPressed();
        // Back from Settings returns to the tab opened before it, not to the first tab.
        assertSame(news, shownScreen(main));

        main.onBackPressed();
        // With the news tab's history used up, back returns to the earlier tab's own fragment
        // instance.
        assertSame(tasks, shownScreen(main));

        main.onBackPressed();
        assertNotNull(alert());
        // With nothing left to go back to, back shows an exit confirmation rather than finishing
        // the activity.
        assertEquals(app().getString(R.string.mf_generic_Are_you_sure_you_want_to_exit_), shadowOf(alert()).getMessage().toString());
    }

    @Test
    public void embeddedAppCodeAndLocalTabsComeFromTheAssets() throws Exception {
        MobileToolsApplication.setUseEmbeddedAppCode(true);
        MobileToolsApplication.setUseLocalTabsJson(true);
        // The flags are set before `signIn` so they are already in effect while the signed-in
        // activity loads its tabs and page.
        Activity main = signIn("acme", "jsmith", "secret");
        assertTrue(main instanceof ApplicationActivity);
        waitFor("the tabs", () -> drawer(main).getAdapter() != null);
        // The local tabs file yields a single `Tasks` row, unlike the six rows the tests get
        // without the flag.
        assertEquals(1, drawer(main).getAdapter().getCount());
        assertEquals("Tasks", label(drawer(main), 0));
        // With embedded code, the page comes from the APK's assets instead of the files directory
        // checked in the first test.
        assertEquals("file:///android_asset/www/app/index.html", shadowOf(sharedWebView()).getLastLoadedUrl());
    }

    @Test
    public void emptyLocalTabsJsonIsReportedAsAFailedLoad() throws Exception {
        Activity main = mainScreen();
        // The first activity is torn down completely so that `start` below builds a fresh one,
        // which reads the tabs file again.
        lifecycle(main).pause().stop().destroy();
        // Truncates the extracted `tabs.json` to zero bytes. The flag below makes the next
        // activity read this file instead of asking the server.
        Files.write(new File(app().getFilesDir(), "www/app/tabs.json").toPath(), new byte[0]);
        MobileToolsApplication.setUseLocalTabsJson(true);
        // The activity is started directly, with the extra saying app code is already present, so
        // no sign-in runs.
        Activity again = start(new Intent(app(), ApplicationActivity.class).putExtra(ApplicationActivity.HAS_APP_CODE_EXTRA_NAME, true));
        assertNull(drawer(again).getAdapter());
        // An empty file sets no adapter on the drawer. Instead, a toast reports the failure with a
        // fixed prefix.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error loading screen"));
    }

    @Test
    public void tabsUrlGivenToTheMainActivityKeepsItsWholeQuery() throws Exception {
        // Run first so the sign-in state exists, and the second activity starts from an explicit
        // tabs URL.
        mainScreen();
        Activity pages = start(new Intent(app(), MainActivity.class)
                .putExtra(LoginActivity.EXTRA_TABS_URL, "http://127.0.0.1:8480/mpdt/MFTabs?lang=en&id=Pages"));
        waitFor("the tabs", () -> drawer(pages).getAdapter() != null);
        // The URL carries two query parameters, and the tab set it selects begins with News. A tab
        // set showing News first means the whole query reached the server.
        assertEquals("News", label(drawer(pages), 0));
        assertTrue(shownScreen(pages) instanceof WebViewFragment);
    }

    @Test
    public void stubCordovaActivityOpensTheConfiguredStartPage() throws Exception {
        Activity stub = start(new Intent(app(), StubCordovaActivity.class));
        // The stub activity's web view has the id 100. It loads `index.html` from the `www` folder
        // in assets.
        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) stub.findViewById(100)).getLastLoadedUrl());
    }
}
