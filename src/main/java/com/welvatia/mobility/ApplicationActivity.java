/*
 * Hosts the shared Cordova web view inside MainActivity and acts as the CordovaInterface for
 * plugins. onCreate puts the tabs URL into its own intent, shows the loading mask and has the
 * application's controller build the web view. The page itself loads only once, and only when the
 * launching intent says app code exists. Pause and resume are passed on to the shared web view,
 * except for the first resume after creation. The reauth prompt observer is tied to onStart and
 * onStop.
 */
package com.welvatia.mobility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.welvatia.mobility.login.LoginActivity;
import com.welvatia.mobility.ui.activities.MainActivity;
import com.welvatia.mobility.ui.models.INotificationObserver;
import com.welvatia.mobility.ui.models.NotificationCenter;
import com.welvatia.mobility.ui.views.LoadingMask;
import com.welvatia.mobility.util.ViewUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

public class ApplicationActivity extends MainActivity implements CordovaInterface, INotificationObserver {
    public static final String MOBILITY_REAUTH_PROMPT_NOTIFICATION  = "REAUTH_PROMPT_NOTIFICATION";
    public static final String MOBILITY_REAUTH_SUCCESS_NOTIFICATION = "REAUTH_SUCCESS_NOTIFICATION";
    public static final String HOME_BUTTON_PRESS_NOTIFICATION       = "HOME_BUTTON_PRESS_NOTIFICATION";

    /**
     * Intent extra set by AppUpdateActivity and HybridApplication; a missing extra reads as false.
     */
    public  static final String HAS_APP_CODE_EXTRA_NAME = "com.welvatia.mobility.ApplicationActivity.HasAppCode";

    private CordovaWebViewController _cordovaWebViewController;
    /**
     * Plugin that receives the next activity result; each new request replaces it.
     */
    private CordovaPlugin            _activityResultCallback;
    /**
     * Number of show calls not yet matched by a hide; the mask stays up while it is above zero.
     */
    private int                      _loadingMaskShowCount;
    private LoadingMask              _loadingMask;
    /**
     * Guards loadWebViewIfNecessary so each activity instance loads the web view at most once.
     */
    private boolean                  _hasLoadedWebView;
    /**
     * Tells the first onResume, which follows creation, apart from later returns to the screen.
     */
    private ActivityState            _activityState = ActivityState.STARTING;
    /**
     * Handed to plugins through getThreadPool; a cached pool creates threads as needed and reuses
     * idle ones.
     */
    private final ExecutorService    _threadPool    = Executors.newCachedThreadPool();

    private enum ActivityState {
        STARTING,
        RUNNING,
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        final String applicationId = MobileToolsApplication.getAppName();
        final String url = AppCodeManager.getUrlForTabsJson(this, applicationId);

        // Added to this activity's own intent before super.onCreate, so it is already there when
        // the base class's onCreate runs.
        getIntent().putExtra(LoginActivity.EXTRA_TABS_URL, url);

        super.onCreate(savedInstanceState);

        // Counts as one show, so the mask stays until a matching hideLoadingMask brings the count
        // back to zero.
        this.showLoadingMask();

        _cordovaWebViewController = MobileToolsApplication.getCordovaWebViewController();
        // The controller keeps this activity and publishes the web view through
        // MobileToolsApplication.setSharedCordovaWebView.
        _cordovaWebViewController.initializeWebView(this);

        NotificationCenter.addObserver(this, MOBILITY_REAUTH_PROMPT_NOTIFICATION);
    }

    @Override
    protected void onPause() {
        super.onPause();
        final CordovaWebView sharedCordovaWebView = MobileToolsApplication.getSharedCordovaWebView();

        if (sharedCordovaWebView != null) {
            // Passes true as Cordova's keep-running argument when the screen is paused.
            sharedCordovaWebView.handlePause(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The web view was not paused before the first resume, so only later resumes are passed
        // on.
        if (_activityState == ActivityState.STARTING) {
            _activityState = ActivityState.RUNNING;
        } else {
            final CordovaWebView sharedCordovaWebView = MobileToolsApplication.getSharedCordovaWebView();
            if (sharedCordovaWebView != null) {
                sharedCordovaWebView.handleResume(true);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop removes the observer, so a return to the screen adds it again.
        NotificationCenter.addObserver(this, MOBILITY_REAUTH_PROMPT_NOTIFICATION);
    }

    @Override
    protected void onStop() {
        NotificationCenter.removeObserver(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MobileToolsApplication.clearWebView();
    }

    /**
     * Reference-counted: show, show, hide leaves the count at 1 and the mask visible, and a second
     * hide removes it.
     */
    public void showLoadingMask() {
        ++_loadingMaskShowCount;

        // Only the call that finds no mask creates and shows one; nested calls just raise the
        // count.
        if (_loadingMask == null) {
            _loadingMask = new LoadingMask(this);
            _loadingMask.showLoadingMask();
        }
    }

    public void hideLoadingMask() {
        --_loadingMaskShowCount;

        // The count is clamped at zero, so extra hides cannot push it negative and delay a later
        // show.
        if (_loadingMaskShowCount <= 0) {
            _loadingMaskShowCount = 0;

            if (_loadingMask != null) {
                _loadingMask.hideLoadingMask();
                _loadingMask = null;
            }
        }
    }

    public void loadWebViewIfNecessary() {
        // False after the failure dialog, or when the activity was started without the extra.
        final boolean hasAppCode = getIntent().getBooleanExtra(HAS_APP_CODE_EXTRA_NAME, false);

        if (hasAppCode && !_hasLoadedWebView) {
            // Set before loading, so repeated calls return without loading again.
            _hasLoadedWebView = true;

            MobileToolsApplication.loadWebView(this);
        }
    }

    // CordovaInterface Methods ////////////////////////////////////////////////

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // Remembers the plugin so onActivityResult can route the result back to it.
        _activityResultCallback = command;
        this.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        _activityResultCallback = plugin;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The callback is not cleared after delivery, so later results also go to the same plugin.
        if (_activityResultCallback != null) {
            _activityResultCallback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public Object onMessage(String id, Object data) {
        // onPageFinished triggers Cordova injection, onReceivedError expects a JSONObject payload,
        // and exit finishes the activity; every message returns null.
        if ("onPageFinished".equals(id)) {
            MobileToolsApplication.injectCordova();
        } else if ("onReceivedError".equals(id)) {
            Log.e("ApplicationActivity", ((JSONObject) data).toString());
        } else if ("exit".equals(id)) {
            Log.d("ApplicationActivity", "Told to exit.");
            getActivity().finish();
        }
        return null;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public ExecutorService getThreadPool() {
        return _threadPool;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Broadcasts the home/up press with this activity as sender, then lets the base class
            // handle the item.
            NotificationCenter.pushNotification(HOME_BUTTON_PRESS_NOTIFICATION, this);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void notificationPosted(String notification, Object sender, Object data)
    {
        if(notification.equals(MOBILITY_REAUTH_PROMPT_NOTIFICATION))
        {
            Runnable onReauthSuccessRunnable = new Runnable(){
                @Override
                public void run()
                {
                    // Inside the Runnable, this is the anonymous Runnable, so it becomes the
                    // notification's sender, not the activity.
                    NotificationCenter.pushNotification(MOBILITY_REAUTH_SUCCESS_NOTIFICATION, this);
                }
            };

            // The dialog gets the Runnable that posts the reauth success notification.
            ViewUtils.create401ErrorDialog(this, onReauthSuccessRunnable);

        }
    }
}
