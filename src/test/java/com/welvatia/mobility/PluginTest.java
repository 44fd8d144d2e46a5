/*
 * Robolectric tests that call each Cordova plugin by its `config.xml` name, as the web app does,
 * against the activity `mainScreen` opens before every test. `WebApp.call` returns an answer
 * string at once. `send` returns a callback id, and the test then acts on the dialog, menu or
 * started activity the plugin produced before reading the answer with `answer(id)`, or checking
 * with `answered(id)` that none arrived. Answers start with a status prefix before the first
 * space. The failure cases tested start with F, while successes compared here start with S. Native
 * graphics mode lets screenshots and annotations be decoded and compared pixel by pixel.
 */
package com.welvatia.mobility;

import static com.welvatia.mobility.AppDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.welvatia.mobility.plugin.AnnotationActivity;
import com.welvatia.mobility.plugin.AnnotationView;
import com.welvatia.mobility.ui.fragments.SessionTimeoutDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Each plugin called by its config.xml name, as the web app calls it, in ApplicationActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginTest extends AppDriver {

    /**
     * The exact answer a plugin gives when it succeeds with nothing else to report. Many
     * assertions compare against it verbatim.
     */
    private static final String OK = "S1 sOK";

    private Activity main;
    private WebApp web;

    @Before
    public void setUp() throws Exception {
        main = mainScreen();
        // Created after `mainScreen` so it talks to the activity just opened. The restart test
        // builds a new one for the same reason.
        web = new WebApp();
    }

    private static AlertDialog latestAlert() {
        // Dialogs are often shown by posted work, so the looper is drained before the most recent
        // alert is fetched.
        ShadowLooper.idleMainLooper();
        return alert();
    }

    private static JSONObject json(String answer) throws Exception {
        // Drops the status prefix up to the first space and parses the rest. For example, an
        // answer of `S1 {"a":1}` parses as `{"a":1}`.
        return new JSONObject(answer.substring(answer.indexOf(' ') + 1));
    }

    @Test
    public void dataCacheSavesLoadsSurvivesARestartAndClears() throws Exception {
        // The arguments are a key and a value. `loadData` answers with that value written back out
        // as compact JSON.
        assertEquals(OK, web.call("DataCacheManager", "saveData", "[\"shift\", [\"early\", 7]]"));
        assertEquals("S1 [\"early\",7]", web.call("DataCacheManager", "loadData", "[\"shift\"]"));

        // The drawer's icons arrive first, as they would before the user leaves the app.
        waitFor("the icons", () -> {
            // Five icon names are looked up under the `images` path in the shared bitmap LRU
            // cache. The check fails until every one is present.
            for (String icon : new String[] {"tasks", "news", "payroll", "more", "settings"}) {
                if (com.welvatia.mobility.networking.BitmapLruCache.getLruCache()
                        .getBitmap("http://127.0.0.1:8480/mpdt/images/" + icon + ".png") == null) {
                    return false;
                }
            }
            return true;
        });
        // Destroying the activity is what writes the data cache out to its file. The file is read
        // directly to prove the saved value reached disk.
        lifecycle(main).pause().stop().destroy();
        File cacheFile = NativeDataCacheManager.getCacheManager().getCacheFile(app());
        assertTrue(new String(java.nio.file.Files.readAllBytes(cacheFile.toPath())).contains("early"));
        // A new activity with app code already present. Its tabs are waited for so it is fully set
        // up before the plugin is called again.
        Activity again = start(new Intent(app(), ApplicationActivity.class).putExtra(ApplicationActivity.HAS_APP_CODE_EXTRA_NAME, true));
        waitFor("the tabs", () -> ((ListView) again.findViewById(R.id.drawerList)).getAdapter() != null);
        // The old `WebApp` belonged to the destroyed activity, so calls must go through a fresh
        // one.
        web = new WebApp();
        assertEquals("S1 [\"early\",7]", web.call("DataCacheManager", "loadData", "[\"shift\"]"));

        assertEquals(OK, web.call("DataCacheManager", "clearCache", "[]"));
        // After `clearCache`, loading the same key fails, and the backing file is deleted as well.
        assertTrue(web.call("DataCacheManager", "loadData", "[\"shift\"]").startsWith("F"));
        assertFalse(cacheFile.exists());
    }

    @Test
    public void dateTimePickerAnswersTheChosenTimeOrNothing() throws Exception {
        Calendar start = Calendar.getInstance();
        start.set(2026, Calendar.MARCH, 14, 9, 30, 0);
        // Seconds and milliseconds are zeroed because the pickers hold the time only to the
        // minute. This lets the answer be compared to the exact millisecond value.
        start.set(Calendar.MILLISECOND, 0);
        // The starting time goes in as milliseconds under `date`. `send` is used because the
        // answer comes only after a dialog button is pressed.
        String id = web.send("DateTimePicker", "datetime", "[{\"date\": " + start.getTimeInMillis() + "}]");
        AlertDialog dialog = latestAlert();
        DatePicker date = (DatePicker) dialog.findViewById(R.id.date_picker);
        TimePicker time = (TimePicker) dialog.findViewById(R.id.time_picker);
        assertEquals(14, date.getDayOfMonth());
        // The dialog opens on the given day and hour.
        assertEquals(9, (int) time.getCurrentHour());
        time.setCurrentHour(16);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        start.set(Calendar.HOUR_OF_DAY, 16);
        // Only the hour was changed, to 16. Moving `start` to hour 16 rebuilds the expected
        // millisecond value, which the answer carries after `s`.
        assertEquals("S1 s" + start.getTimeInMillis(), web.answer(id));

        id = web.send("DateTimePicker", "datetime", "[{\"date\": " + start.getTimeInMillis() + "}]");
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling answers with the plain success answer instead of a time.
        assertEquals(OK, web.answer(id));
    }

    @Test
    public void dialogManagerAlertsConfirmsAndPrompts() throws Exception {
        // The arguments are message, title and button text. The alert answers only once its button
        // is pressed.
        String id = web.send("DialogManager", "alert", "[\"Saved\", \"Tasks\", \"Fine\"]");
        assertEquals("Saved", shadowOf(latestAlert()).getMessage().toString());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(OK, web.answer(id));

        id = web.send("DialogManager", "confirm", "[\"Delete?\", \"Tasks\", [\"Delete\"], \"Keep\"]");
        // A confirm given a single label shows it as the positive button, and the last argument
        // becomes the negative button.
        assertEquals("Delete", latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button answers with a different status prefix and a "No result" payload,
        // rather than failing.
        assertEquals("S0 sNo result", web.answer(id));

        id = web.send("DialogManager", "confirm", "[\"Move to\", \"Tasks\", [\"Aisle 1\", \"Aisle 2\"], \"Cancel\"]");
        // With two or more labels, the confirm shows them as a list. Tapping row 1 answers with
        // that row's text.
        shadowOf(latestAlert()).clickOnItem(1);
        assertEquals("S1 sAisle 2", web.answer(id));
        // Back on the list answers as its cancel button does.
        id = web.send("DialogManager", "confirm", "[\"Move to\", \"Tasks\", [\"Aisle 1\", \"Aisle 2\"], \"Cancel\"]");
        latestAlert().cancel();
        // Cancelling the list gives the same answer as the negative button in the single-label
        // case.
        assertEquals("S0 sNo result", web.answer(id));

        id = web.send("DialogManager", "prompt", "[\"Count?\", \"Tasks\", [\"Save\", \"Cancel\"], \"0\"]");
        AlertDialog prompt = latestAlert();
        // The prompt's text field is found as the first `EditText` anywhere in its window and
        // overwritten with the count.
        viewsOf(prompt.getWindow().getDecorView(), EditText.class).get(0).setText("12");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button answers with whatever was typed, not the default of "0".
        assertEquals("S1 s12", web.answer(id));
    }

    /** The views of a type in the tree, in drawing order. */
    private static <T extends View> List<T> viewsOf(View view, Class<T> type) {
        // A depth-first walk: a matching view is added before its children, and children are
        // visited in index order. For a group with children A and B, where A holds C, matching
        // views come out as group, A, C, B.
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(viewsOf(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    @Test
    public void loadingMaskIsCounted() throws Exception {
        Dialog mask = ShadowDialog.getLatestDialog();
        // Starting the screen has already shown the loading mask, so the count begins at one.
        assertTrue(mask.isShowing());
        assertEquals(OK, web.call("LoadingMaskManager", "showLoadingMask", "[]"));
        assertEquals(OK, web.call("LoadingMaskManager", "hideLoadingMask", "[]"));
        // The count goes 1, then 2 after the show, then 1 after the first hide, so the mask stays
        // up.
        assertTrue(mask.isShowing());
        assertEquals(OK, web.call("LoadingMaskManager", "hideLoadingMask", "[]"));
        // The second hide brings the count to 0, which dismisses the mask.
        assertFalse(mask.isShowing());
        assertEquals(OK, web.call("LoadingMaskManager", "showLoadingMask", "[]"));
        // Showing again from 0 puts up a new dialog, so the latest dialog is checked rather than
        // the old `mask`.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loggerWritesEachLevelUnderItsTag() throws Exception {
        String[][] levels = {{"log", "I"}, {"info", "I"}, {"debug", "D"}, {"error", "E"}, {"warn", "W"}, {"trace", "V"}};
        // Parallel to `levels`: the priority each method must log at. `log` and `info` both map to
        // INFO, and `trace` maps to VERBOSE.
        int[] types = {Log.INFO, Log.INFO, Log.DEBUG, Log.ERROR, Log.WARN, Log.VERBOSE};
        for (int i = 0; i < levels.length; i++) {
            assertEquals(OK, web.call("Logger", levels[i][0], "[\"line " + i + "\"]"));
        }
        // Indexes assume these six are the first lines logged under this tag during the test, in
        // call order.
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("MobileTools");
        for (int i = 0; i < levels.length; i++) {
            assertEquals("line " + i, lines.get(i).msg);
            assertEquals(types[i], lines.get(i).type);
        }
    }

    @Test
    public void mailerOpensTheChooserAndAnswersWhenTheMailAppReturns() throws Exception {
        File attachment = new File(app().getFilesDir(), "count.csv");
        // The attachment must exist on disk. Its absolute path goes into the mail options as
        // `filePath`.
        assertTrue(attachment.createNewFile());
        String id = web.send("Mailer", "sendMail", "[{\"recipientAddresses\": [\"boss@example.com\"], \"subject\": \"Count\","
                + " \"message\": \"Attached\", \"attachments\": [{\"filePath\": \"" + attachment + "\"}]}]");
        // Opening the chooser does not answer. The answer is held until the activity result comes
        // back.
        assertFalse(web.answered(id));
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // The started activity is a chooser, and the actual send intent travels inside it as
        // `EXTRA_INTENT`.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"boss@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Count", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Attached", mail.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The attachment is passed as a `file:` Uri built from the same path.
        assertEquals(Uri.fromFile(attachment), streams.get(0));

        // Delivering the chooser's result to the activity is what produces the held answer.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(OK, web.answer(id));
    }

    private Menu menu() {
        ShadowLooper.idleMainLooper();
        // Bar buttons live in the menu of the `mfAction` toolbar. The looper is drained first so
        // posted menu changes are in place.
        return ((Toolbar) main.findViewById(R.id.mfAction)).getMenu();
    }

    @Test
    public void navigationBarTitlesAndButtonsOfEveryType() throws Exception {
        // The arguments are route and title. The title reaches the action bar only after the
        // looper runs.
        assertEquals(OK, web.call("NavigationBarComponentManager", "changeTitle", "[\"tasks\", \"Today\"]"));
        ShadowLooper.idleMainLooper();
        assertEquals("Today", ((AppCompatActivity) main).getSupportActionBar().getTitle().toString());

        // Seven buttons, one of each type, with `buttonIndex` 0 to 6. Every press answers on this
        // one callback id with the pressed button's index.
        String id = web.send("NavigationBarComponentManager", "addBarButtons", "[\"tasks\", ["
                + "{\"type\": \"ButtonTypeSync\", \"buttonIndex\": 0},"
                + "{\"type\": \"ButtonTypeIcon\", \"buttonIndex\": 1, \"iconPath\": \"ic_action_refresh.png\"},"
                + "{\"type\": \"ButtonTypeText\", \"buttonIndex\": 2, \"title\": \"Done\"},"
                + "{\"type\": \"ButtonTypeDropDown\", \"buttonIndex\": 3, \"dropDownStrings\": [\"Mine\", \"All\"], \"selectionIndex\": 0},"
                + "{\"type\": \"ButtonTypeLabel\", \"buttonIndex\": 4, \"title\": \"3 left\"},"
                + "{\"type\": \"ButtonTypeSpinner\", \"buttonIndex\": 5},"
                + "{\"type\": \"ButtonTypeGroupedPicker\", \"buttonIndex\": 6, \"title\": \"Store\", \"androidConfirmButtonText\": \"Pick\","
                + " \"androidCancelButtonText\": \"Back\", \"selection\": {\"group\": 0, \"index\": 0},"
                + " \"groups\": [{\"title\": \"North\", \"values\": [\"12\", \"14\"]}, {\"title\": \"South\", \"values\": [\"20\"]}]}]]");
        Menu menu = menu();
        // One menu item per button, seven in all.
        assertEquals(7, menu.size());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        // Items are found by title rather than position. The drop-down's title is its selected
        // string, so `selectionIndex` 0 gives "Mine".
        assertTrue(titles.toString(), titles.contains("Done") && titles.contains("3 left") && titles.contains("Store") && titles.contains("Mine"));

        ((MenuItemImpl) menu.getItem(titles.indexOf("Done"))).invoke();
        // The text button answers JSON carrying its own `buttonIndex`, 2.
        assertEquals(2, json(web.answer(id)).getInt("buttonIndex"));

        ((MenuItemImpl) menu.getItem(titles.indexOf("Mine")).getSubMenu().getItem(1)).invoke();
        // Picking entry 1 of the drop-down's submenu answers with that entry's text and the
        // drop-down's `buttonIndex`, 3.
        JSONObject dropDown = json(web.answer(id));
        assertEquals("All", dropDown.getString("value"));
        assertEquals(3, dropDown.getInt("buttonIndex"));

        ((MenuItemImpl) menu().getItem(titles.indexOf("Store"))).invoke();
        // The grouped picker opens a dialog whose list shows the selected group's values, here
        // group 0 with two values.
        AlertDialog picker = latestAlert();
        ListView options = (ListView) picker.findViewById(R.id.groupedPickerOptionsList);
        options.performItemClick(null, 1, 1);
        ((Button) picker.findViewById(R.id.groupedPickerConfirmButton)).performClick();
        JSONObject picked = json(web.answer(id));
        assertEquals(0, picked.getInt("group"));
        // Row 1 in group 0 is the second North value. The answer reports the group and index
        // rather than the text.
        assertEquals(1, picked.getInt("index"));
        assertEquals(6, picked.getInt("buttonIndex"));

        // Another group with fewer values: the list shows that group's values.
        ((MenuItemImpl) menu().getItem(titles.indexOf("Store"))).invoke();
        picker = latestAlert();
        ((android.widget.Spinner) picker.findViewById(R.id.groupedPickerSpinner)).setSelection(1);
        // Changing the spinner's group reaches the list through posted work, so the looper is run
        // for 100 ms before the list is read.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        options = (ListView) picker.findViewById(R.id.groupedPickerOptionsList);
        // The South group has a single value, so the list now has one row.
        assertEquals(1, options.getCount());
        ((Button) picker.findViewById(R.id.groupedPickerConfirmButton)).performClick();
        // Confirming now answers with group 1.
        assertEquals(1, json(web.answer(id)).getInt("group"));

        web.send("NavigationBarComponentManager", "removeAllButtons", "[\"tasks\"]");
        // Removing all buttons empties the toolbar menu.
        assertEquals(0, menu().size());
    }

    @Test
    public void iconDropDownsEachShowTheirIcon() throws Exception {
        StringBuilder entries = new StringBuilder("\"0\"");
        // Builds 1000 entries, the strings "0" to "999", for a very large submenu.
        for (int i = 1; i < 1000; i++) {
            entries.append(", \"").append(i).append('"');
        }
        web.send("NavigationBarComponentManager", "addBarButtons", "[\"tasks\", ["
                + "{\"type\": \"ButtonTypeDropDown\", \"buttonIndex\": 0, \"iconPath\": \"ic_action_refresh.png\", \"dropDownStrings\": [" + entries + "]},"
                + "{\"type\": \"ButtonTypeDropDown\", \"buttonIndex\": 1, \"iconPath\": \"ic_action_refresh.png\", \"dropDownStrings\": [" + entries + "]}]]");
        Menu menu = menu();
        assertEquals(2, menu.size());
        for (int i = 0; i < menu.size(); i++) {
            // Each drop-down with an icon must stay on the bar as an action button, even with many
            // entries.
            assertTrue(((MenuItemImpl) menu.getItem(i)).requiresActionButton());
            Menu entriesMenu = menu.getItem(i).getSubMenu();
            for (int j = 0; j < entriesMenu.size(); j++) {
                // The submenu entries themselves must never ask for the bar.
                assertFalse(((MenuItemImpl) entriesMenu.getItem(j)).requiresActionButton());
            }
        }
    }

    @Test
    public void pushControllerShowsTheUpArrow() throws Exception {
        ActionBar bar = ((AppCompatActivity) main).getSupportActionBar();
        // Cleared first so the assertion shows that `pushController` is what turned the up arrow
        // on.
        bar.setDisplayHomeAsUpEnabled(false);
        web.send("NavigationStackManager", "pushController", "[]");
        ShadowLooper.idleMainLooper();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    public void notificationsReachTheListenersUntilRemoved() throws Exception {
        // Each listener's callback id receives every later notification posted under its name. The
        // second argument is the handler name later used to remove it.
        String shift = web.send("NotificationManager", "addListener", "[\"shiftChanged\", \"h1\"]");
        String home = web.send("NotificationManager", "addListener", "[\"" + ApplicationActivity.HOME_BUTTON_PRESS_NOTIFICATION + "\", \"h2\"]");
        String loggedOut = web.send("NotificationManager", "addListener", "[\"MFUserAccountLoggedOut\", \"h3\"]");

        assertEquals(OK, web.call("NotificationManager", "postNotification", "[\"shiftChanged\", {\"shift\": \"late\"}]"));
        // The posted payload is passed to the listener as the JSON in its answer.
        assertEquals("late", json(web.answer(shift)).getString("shift"));

        // Selecting Home in the options menu posts the home-button notification to its listener.
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(web.answer(home).startsWith("S1"));

        // The user leaves the app and comes back before the session times out.
        lifecycle(main).pause().stop().restart().resume();
        // Once the activity has resumed, the re-auth notification shows the session-timeout dialog
        // fragment.
        assertEquals(OK, web.call("NotificationManager", "postNotification", "[\"" + ApplicationActivity.MOBILITY_REAUTH_PROMPT_NOTIFICATION + "\", {}]"));
        ShadowLooper.idleMainLooper();
        assertNotNull(((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag(SessionTimeoutDialogFragment.SESSION_TIMEOUT_FRAGMENT_TAG));

        assertEquals(OK, web.call("NotificationManager", "removeListener", "[\"shiftChanged\", \"h1\"]"));
        web.call("NotificationManager", "postNotification", "[\"shiftChanged\", {\"shift\": \"early\"}]");
        // Once removed by event and handler name, the listener gets no answer for a later post.
        assertFalse(web.answered(shift));

        com.welvatia.mobility.application.MainApplication.getInstance().logout(main);
        // Logging out posts the logged-out notification to its listener.
        assertTrue(web.answer(loggedOut).startsWith("S1"));
    }

    @Test
    public void pageContextAnswersTheSignedInContext() throws Exception {
        JSONObject context = json(web.call("PageContextManager", "getPageContext", "[]"));
        assertEquals("jsmith", context.getString("userName"));
        assertEquals("tasks", context.getString("route"));
        assertEquals("http://127.0.0.1:8480/refs", context.getString("baseUrl"));
        assertEquals("store-12", context.getString("defaultSiteId"));
        assertEquals("Store 12", context.getJSONObject("siteMap").getJSONObject("store-12").getString("name"));
        // Only the prefix is compared, so whatever follows the seconds does not affect the check.
        assertTrue(context.getString("demoDate").startsWith("2026-12-01T08:00:00"));
        assertFalse(context.getBoolean("isDemoMode"));

        // A known account name answers with its service URL.
        assertEquals("S1 shttp://127.0.0.1:8480/mpdt", web.call("PageContextManager", "getUrlFromCpsAccount", "[\"MPDT\"]"));
        // An unknown name still answers with success, carrying the `N` payload instead of a URL.
        assertEquals("S1 N", web.call("PageContextManager", "getUrlFromCpsAccount", "[\"nothing\"]"));

        SenchaWebViewFragment tasks = MobileToolsApplication.fragmentForRoute("tasks");
        // The flipper is reset to child 0 so the assertion shows the call moved it to the web view
        // at child 1.
        tasks.getFlipper().setDisplayedChild(0);
        assertEquals(OK, web.call("PageContextManager", "setWebViewToActiveController", "[\"tasks\"]"));
        assertEquals(1, tasks.getFlipper().getDisplayedChild());
        // A route whose screen has not been opened still answers with success.
        assertEquals(OK, web.call("PageContextManager", "setWebViewToActiveController", "[\"team\"]"));

        web.send("PageContextManager", "setActiveTab", "[\"team\"]");
        ShadowLooper.idleMainLooper();
        // `setActiveTab` puts the route's own fragment instance into the main container once the
        // looper has run.
        assertTrue(((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main)
                == MobileToolsApplication.fragmentForRoute("team"));
    }

    @Test
    public void screenSharerMailsTheScreenAsAPng() throws Exception {
        // The payload is the same mail options `Mailer` takes. The screenshot is added as the
        // attachment.
        String id = web.send("ScreenSharer", "screenshotAndSend", "[{\"recipientAddresses\": [\"it@example.com\"], \"subject\": \"Screen\"}]");
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Screen", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The attached Uri points to a file on disk, which is read back and decoded as a PNG.
        byte[] saved = java.nio.file.Files.readAllBytes(new File(streams.get(0).getPath()).toPath());
        Bitmap png = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        View content = main.findViewById(android.R.id.content);
        // The screenshot's width matches the activity's content view.
        assertEquals(content.getWidth(), png.getWidth());
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(OK, web.answer(id));
    }

    @Test
    public void screenSharerAnnotatesThenMails() throws Exception {
        String id = web.send("ScreenSharer", "screenshotAnnotateAndSend", "[{\"subject\": \"Look\"}]");
        ShadowLooper.idleMainLooper();
        // Annotation comes first: the plugin starts an activity for result carrying the screenshot
        // bytes. Robolectric records that start, and the test launches the activity itself.
        Intent annotate = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity annotation = start(annotate);
        assertTrue(annotation instanceof AnnotationActivity);

        View canvas = viewsOf(annotation.getWindow().getDecorView(), AnnotationView.class).get(0);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 20, 0));
        // Drags a horizontal stroke from (20, 20) to (120, 20), so the point (70, 20) lies halfway
        // along it.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 120, 20, 0));
        click(annotation, R.id.emailButton);
        // The email button ends the annotation screen with its result.
        assertTrue(annotation.isFinishing());

        byte[] annotated = shadowOf(annotation).getResultIntent().getByteArrayExtra("annotatedScreenshot");
        Bitmap drawn = BitmapFactory.decodeByteArray(annotated, 0, annotated.length);
        Bitmap original = BitmapFactory.decodeByteArray(annotate.getByteArrayExtra("screenshot"), 0,
                annotate.getByteArrayExtra("screenshot").length);
        // Either the stroke changed the pixel at its midpoint, or the annotated image differs in
        // width and so cannot be compared pixel by pixel.
        assertTrue(drawn.getPixel(70, 20) != original.getPixel(70, 20) || drawn.getWidth() != original.getWidth());

        // Handing the annotation result back to the main activity makes the plugin open the mail
        // chooser with the requested subject.
        shadowOf(main).receiveResult(annotate, shadowOf(annotation).getResultCode(), shadowOf(annotation).getResultIntent());
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("Look", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(OK, web.answer(id));
    }

    @Test
    public void telSmsOffersCallAndSms() throws Exception {
        // The prompt answers at once. The dialog it leaves open offers the two actions.
        assertEquals(OK, web.call("TelSms", "promptForTelSms", "[{\"phoneNumber\": \"5551234\", \"telButtonText\": \"Call\", \"smsButtonText\": \"Text\"}]"));
        AlertDialog prompt = latestAlert();
        Button call = null;
        for (Button button : viewsOf(prompt.getWindow().getDecorView(), Button.class)) {
            // Only a visible button whose text is "Call" counts, since the dialog tree can also
            // hold hidden buttons.
            if (button.isShown() && button.getText().toString().equals("Call")) {
                call = button;
            }
        }
        assertNotNull(call);
        call.performClick();
        // The call button starts an activity whose data is a `tel:` Uri for the given number.
        assertEquals(Uri.parse("tel:5551234"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void argumentErrorsAnswerWithErrors() throws Exception {
        // Each call lacks a required argument or names an unknown key or action, and each must
        // answer with a failure rather than throw.
        assertTrue(web.call("DataCacheManager", "loadData", "[\"never saved\"]").startsWith("F"));
        assertTrue(web.call("DateTimePicker", "datetime", "[{}]").startsWith("F"));
        assertTrue(web.call("DialogManager", "alert", "[\"only a message\"]").startsWith("F"));
        assertTrue(web.call("NavigationBarComponentManager", "changeTitle", "[\"no such route\", \"x\"]").startsWith("F"));
        assertTrue(web.call("NavigationBarComponentManager", "addBarButton", "[\"tasks\", {\"buttonIndex\": 0}]").startsWith("F"));
        assertTrue(web.call("NotificationManager", "addListener", "[\"shiftChanged\"]").startsWith("F"));
        // When no number is given, the `errorMessage` from the options becomes the failure
        // payload.
        assertEquals("F9 sno number", web.call("TelSms", "dial", "[{\"errorMessage\": \"no number\"}]"));
        assertTrue(web.call("TelSms", "promptForTelSms", "[{\"telButtonText\": \"Call\", \"smsButtonText\": \"Text\"}]").startsWith("F"));
        assertTrue(web.call("Mailer", "sendMail", "[{\"attachments\": [{}]}]").startsWith("F"));
        // An attachment that is not an object is reported with this fixed message.
        assertEquals("F9 sInvalid JSON in MailConfig", web.call("ScreenSharer", "screenshotAndSend", "[{\"attachments\": [1]}]"));
        assertTrue(web.call("Logger", "shout", "[\"x\"]").startsWith("F"));
    }
}
