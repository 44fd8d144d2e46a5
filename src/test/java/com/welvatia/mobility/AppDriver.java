package com.welvatia.mobility;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * Runs the app as its host would, against the in-process stand-in servers; each test starts with
 * them running and ends the activities it started.
 */
abstract class AppDriver {

    @Before
    public void startStandIns() throws Exception {
        startServer();
    }

    @After
    public void endStartedActivities() {
        endActivities();
    }

    /** One stand-in for the whole JVM; Robolectric's sandboxes share it through a system property. */
    static synchronized void startServer() throws Exception {
        if (serverInstance() == null) {
            StandInServer server = new StandInServer(new File(System.getProperty("stub.dir", "stubs")));
            server.start();
            System.getProperties().put("standin.running", server);
        }
    }

    static Object serverInstance() {
        return System.getProperties().get("standin.running");
    }

    /** Times out every Refs session signed in so far (the server may come from another sandbox). */
    static void expireSessions() throws Exception {
        serverInstance().getClass().getMethod("expireSessions").invoke(serverInstance());
    }

    /** A server of the test's own, answering every request with this status, body and header pairs, as an odd server would. */
    static HttpServer answering(int status, byte[] body, String... headers) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            for (int i = 0; i < headers.length; i += 2) {
                x.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            boolean head = "HEAD".equals(x.getRequestMethod());
            x.sendResponseHeaders(status, head ? -1 : body.length);
            if (!head) {
                x.getResponseBody().write(body);
            }
            x.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The manifest's launcher activity, started with the intent the launcher would send. */
    static Activity launch() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(launch);
    }

    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<>();

    static Activity start(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        Activity activity = controller.setup().get();
        controllers.put(activity, controller);
        return activity;
    }

    /** Ends every activity the test started, as the system would, so none keeps listening. */
    static void endActivities() {
        for (ActivityController<? extends Activity> controller : controllers.values()) {
            if (!controller.get().isDestroyed()) {
                try {
                    controller.pause().stop().destroy();
                } catch (RuntimeException alreadyPast) {
                    // Paused or stopped already: the rest of the way is enough.
                    try {
                        controller.destroy();
                    } catch (RuntimeException ignored) {
                        // Nothing more to end.
                    }
                }
            }
        }
        controllers.clear();
    }

    /** Drives the activity's lifecycle as the system would. */
    static ActivityController<? extends Activity> lifecycle(Activity activity) {
        return controllers.get(activity);
    }

    /** Signed in as jsmith of acme, on the main screen with its tabs loaded. */
    static Activity mainScreen() throws Exception {
        Activity main = after(signIn("acme", "jsmith", "secret"));
        waitFor("the tabs", () -> ((android.widget.ListView) main.findViewById(R.id.drawerList)).getAdapter() != null);
        return main;
    }

    /** The activity the given one started last, started in turn. */
    static Activity next(Activity from) throws Exception {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        return start(intent);
    }

    /** Lets the main looper run, its clock kept up with real time (Volley answers on it), until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The launcher, past the customer-ID screen: the user-name screen of that customer. */
    static Activity customerChosen(String customer) throws Exception {
        Activity login = launch();
        type(login, R.id.customerIdField, customer);
        click(login, R.id.submitButton);
        waitFor("the user-name screen", () -> shown(login, R.id.username));
        return login;
    }

    /** Through the customer-ID and user-name screens; returns the activity sign-in starts. */
    static Activity signIn(String customer, String user, String password) throws Exception {
        Activity login = customerChosen(customer);
        type(login, R.id.username, user);
        type(login, R.id.password, password);
        click(login, R.id.login);
        waitFor("sign-in", () -> login.isFinishing());
        return next(login);
    }

    /** Waits for the activity to finish, then starts the one it started. */
    static Activity after(Activity activity) throws Exception {
        waitFor(activity.getClass().getSimpleName() + " to finish", () -> activity.isFinishing());
        return next(activity);
    }

    /** The alert shown last, when it isn't a loading mask. */
    static AlertDialog alert() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null : dialog;
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
