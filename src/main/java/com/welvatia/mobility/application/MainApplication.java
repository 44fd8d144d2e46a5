package com.welvatia.mobility.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.applantation.android.svg.SVG;
import com.applantation.android.svg.SVGParseException;
import com.applantation.android.svg.SVGParser;
import com.welvatia.mobility.R;
import com.welvatia.mobility.SenchaWebViewFragment;
import com.welvatia.mobility.login.LoginActivity;
import com.welvatia.mobility.networking.HttpClientWrapper;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.routing.Router;
import com.welvatia.mobility.serialization.GsonContainer;
import com.welvatia.mobility.ui.activities.MainActivity;
import com.welvatia.mobility.ui.fragments.SessionTimeoutDialogFragment;
import com.welvatia.mobility.ui.fragments.WebViewFragment;
import com.welvatia.mobility.ui.fragments.resource.NavigationDrawerFragment;
import com.welvatia.mobility.ui.fragments.resource.SettingsFragment;
import com.welvatia.mobility.util.ViewUtils;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Singleton application class for global data extending the base android Application class.
 */
public class MainApplication extends Application {
	/**
	 * Fully qualified class name, used as the log tag.
	 */
	public static final String TAG = MainApplication.class.getName();

	/**
	 * Set by the constructor, so it is non-null once the platform has created the application. The
	 * static accessors below return null before then.
	 */
	protected static MainApplication instance;

	private static GsonContainer mGsonContainer;

	// Flag used to determine whether the user is currently re-authenticating after a session timeout.
	private static boolean mSessionTimeoutActive = false;

	/**
	 * Queue of runnables to fire off after the user completes their login authorization following a
	 * session timeout.
	 */
	private static Queue<Runnable> mSessionTimeoutLoginRunnableQueue = new LinkedList<Runnable>();

	/**
	 * Shared by every caller of getUserAccount. logout calls its logout method and keeps the same
	 * object.
	 */
	protected static UserAccount _userAccount = new UserAccount();

	protected MainApplication() {
		instance = this;
	}

	private FragmentActivity mCurrentActivity = null;

	@Override
	public void onCreate() {
		super.onCreate();

        FragmentManager.enableDebugLogging(true);

		// Registered in onCreate, which runs before any activity is created. Two patterns map to
		// the same fragment class.
		Router router = Router.getInstance();
		router.register(NavigationDrawerFragment.class, "://tabs");
		router.register(SettingsFragment.class, "://settings");
		router.register(WebViewFragment.class, "^(http|https)://");
        router.register(SenchaWebViewFragment.class, "://senchawebview");
        router.register(SenchaWebViewFragment.class, "://cagewebview");

		mGsonContainer = new GsonContainer();
	}

	public static Context getAppContext() {
		return instance;
	}

	public static MainApplication getInstance() {
		return instance;
	}

	/**
	 * Every call opens the same private preferences file by name.
	 */
	public SharedPreferences getPreferences() {
		return getAppContext().getSharedPreferences("MobileToolsPreferences", Application.MODE_PRIVATE);
	}

	public UserAccount getUserAccount() {
		return _userAccount;
	}

	public FragmentActivity getCurrentActivity() {
		return mCurrentActivity;
	}

	public void setCurrentActivity(FragmentActivity activity) {
		mCurrentActivity = activity;
	}

	/**
	 * Returns a localized error string when the package lookup fails, so callers always get text
	 * to show. A null versionName becomes "null" through String.valueOf.
	 */
	public static String getApplicationVersionName() {
		String versionName;

		try {
			versionName = String.valueOf(getAppContext().getPackageManager().getPackageInfo(getAppContext().getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException nameException) {
			versionName = getAppContext().getString(R.string.mf_error_VersionNumberNotAvailable);
		}

		return versionName;
	}

	/**
	 * Credentials, timeout state and cached requests are cleared before the login screen starts,
	 * so work queued in the old session cannot run after the next login. Finishing the caller
	 * keeps back from returning to it.
	 */
	public void logout(Activity parentActivity) {
		// Clear the previous session's authorization credentials
		_userAccount.logout();

		// Clear the session timeout information
		mSessionTimeoutActive = false;
		mSessionTimeoutLoginRunnableQueue.clear();

		// Clear the previous session's cached requests
		HttpClientWrapper.getSharedClient().clearCache();

		Log.i(TAG, "Logging out of app. Goodbye!");

		Intent intent = getLogoutCompleteIntent();
		parentActivity.startActivity(intent);

		parentActivity.finish();

	}

	public static void addSessionTimeoutLoginRunnable(Runnable runnableToQueue) {
		mSessionTimeoutLoginRunnableQueue.add(runnableToQueue);
	}

	public static void addSessionTimeoutLoginRunnables(Queue<Runnable> runnablesToQueue) {
		mSessionTimeoutLoginRunnableQueue.addAll(runnablesToQueue);
	}

	/**
	 * Precondition: a non-null activity must have been set with setCurrentActivity, because the
	 * mask lookup reads it directly.
	 */
	public static void sessionTimeoutLoginSucceeded() {
		// Reset session timeout active flag
		mSessionTimeoutActive = false;

		// Hide the loading mask if it is showing
		DialogFragment loadingMask = (DialogFragment) instance.mCurrentActivity
				.getSupportFragmentManager()
				.findFragmentByTag(SessionTimeoutDialogFragment.SESSION_TIMEOUT_LOADING_MASK_FRAGMENT_TAG);
		if (loadingMask != null) {
			loadingMask.dismiss();
		}

		// Fire off all requests that were waiting for the login process to finish
		while (mSessionTimeoutLoginRunnableQueue.peek() != null) {
			// remove() takes the head before running it, so runnables run in FIFO order. One
			// queued during the loop also runs in this loop.
			mSessionTimeoutLoginRunnableQueue.remove().run();
		}
	}

	/**
	 * Same precondition on the current activity. Pending runnables are not run here; they go to
	 * the sign-in dialog instead.
	 */
	public static void sessionTimeoutLoginFailed() {
		// Reset session timeout active flag
		mSessionTimeoutActive = false;

		final FragmentActivity activity = instance.mCurrentActivity;

		// Hide the loading mask if it is showing
		DialogFragment loadingMask = (DialogFragment) activity
				.getSupportFragmentManager()
				.findFragmentByTag(SessionTimeoutDialogFragment.SESSION_TIMEOUT_LOADING_MASK_FRAGMENT_TAG);
		if (loadingMask != null) {
			loadingMask.dismiss();
		}

		// Create a copy of the runnable queue, so we can reassign it to the error dialog. The main queue gets
		// cleared since the user's saved login credentials have failed and they must re-enter new credentials.
		final Queue<Runnable> sessionTimeoutRunnableQueueCopy = new LinkedList<Runnable>();
		// Copied before clearing, so the dialog keeps the pending work while new timeout work
		// starts from an empty queue.
		sessionTimeoutRunnableQueueCopy.addAll(mSessionTimeoutLoginRunnableQueue);
		mSessionTimeoutLoginRunnableQueue.clear();

		// Runs after the authentication error dialog, so the sign-in prompt appears second.
		Runnable onDialogFinished = new Runnable() {
			@Override
			public void run() {
				// Create dialog to inform the user that 401 error has occurred and that sign in is necessary.
				// Include the request queue so the login data can be reused
				ViewUtils.create401ErrorDialog(activity, sessionTimeoutRunnableQueueCopy);
			}
		};

		// Create dialog to inform the user that login information is wrong.
		ViewUtils.createErrorDialog(activity.getString(R.string.mf_login_AuthenticationFailed),
				activity, onDialogFinished);
	}

	/**
	 * Only logout and the two login outcome methods reset this flag.
	 */
	public static void setSessionTimeoutActive() {
		mSessionTimeoutActive = true;
	}

	public static boolean isSessionTimeoutActive() {
		return mSessionTimeoutActive;
	}

	public Intent getLoginCompleteIntent() {
		Intent startingActivityIntent = new Intent(
				getApplicationContext(), MainActivity.class);

		return startingActivityIntent;
	}

	public Intent getLogoutCompleteIntent() {
		Intent intent = new Intent(
				getApplicationContext(), LoginActivity.class);

		// setFlags replaces every flag on the intent with this single value.
		intent.setFlags(LoginActivity.FLAG_FROM_LOGOUT);

		return intent;
	}

	public String getAppTitle() {
		return "MobileToolsTestApp";
	}

	/***
	 * Returns the JDA branding drawable, rendered from the login SVG resource. Falls back to the
	 * JDA logo drawable if the SVG cannot be parsed.
	 *
	 * @return The drawable of JDA branding for the login screen.
	 */
	public Drawable getJdaBranding() {
		final Resources resources = getResources();
		// Default result. It is kept when the SVG fails to parse.
		Drawable drawable = resources.getDrawable(R.drawable.jda_logo);

		SVG svg;
		try {
			svg = SVGParser.getSVGFromResource(resources, R.raw.login);
			PictureDrawable pd = svg.createPictureDrawable();
			drawable = ViewUtils.createBitmapDrawable(resources, pd);
		} catch (SVGParseException e) {
			// Only parse errors are caught. The fallback drawable is returned.
			Log.e("MainApplication", "Failed to load JDA branding", e);
		}

		return drawable;
	}
}
