/*
 * Serves JavaScript pages their runtime context and moves the shared web view between screens.
 * execute sends each of four actions to a helper. Context and CPS URL reads run on Cordova's
 * thread pool and collect data from the user account, the Refs account and the application
 * statics, plus any extra items that native code has put into the static map.
 * _setWebViewToActiveController moves the shared CordovaWebView into the active route's flipper on
 * the main looper, and _setActiveTab selects a route in the navigation drawer. Once onDestroy has
 * run, no action is handled any more.
 */
package com.welvatia.mobility.plugin;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.welvatia.mobility.ApplicationActivity;
import com.welvatia.mobility.MobileToolsApplication;
import com.welvatia.mobility.SenchaWebViewFragment;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;
import com.welvatia.mobility.networking.cps.CPSUrl;
import com.welvatia.mobility.networking.refs.Refs;
import com.welvatia.mobility.networking.refs.RefsAccount;
import com.welvatia.mobility.ui.fragments.resource.NavigationDrawerFragment;
import com.welvatia.mobility.util.Iso8601DateFormat;
import com.welvatia.mobility.util.JSONUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageContextManager extends CordovaPlugin {
    private static final String GET_PAGE_CONTEXT = "getPageContext";
    private static final String GET_URL_FROM_CPS_ACCOUNT = "getUrlFromCpsAccount";
    private static final String SET_WEB_VIEW_TO_ACTIVE_CONTROLLER = "setWebViewToActiveController";
    private static final String SET_ACTIVE_TAB = "setActiveTab";

    /**
     * Static, so extra items outlive any plugin instance and are shared by all of them.
     * setContextItem replaces an existing key and nothing ever removes entries.
     */
    private static final Map<String,String> _extraContextItems = new HashMap<String, String>();

    /**
     * Set once by onDestroy; afterwards execute returns false for every action.
     */
    private boolean _isDestroyed;

    public static void setContextItem(String key, String value) {
        _extraContextItems.put(key,value);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean handled = false;

        if (_isDestroyed) {
            return handled;
        }

        if (GET_PAGE_CONTEXT.equals(action)) {
            handled = true;
            _getPageContext(callbackContext);
        } else if (GET_URL_FROM_CPS_ACCOUNT.equals(action)) {
            handled = true;
            // The account name to look up in the customer record's URL map comes from index 0.
            String name = args.getString(0);
            _getUrlFromCpsAccount(name,callbackContext);
        } else if (SET_WEB_VIEW_TO_ACTIVE_CONTROLLER.equals(action)) {
            handled = true;
            String route = args.getString(0);
            _setWebViewToActiveController(route,callbackContext);
        } else if (SET_ACTIVE_TAB.equals(action)) {
            handled = true;
            String route = args.getString(0);
            // This action sends no result through callbackContext.
            _setActiveTab(route);
        }

        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _isDestroyed = true;
    }

    private void _getPageContext(final CallbackContext callbackContext) {
        // The work runs on Cordova's thread pool, away from the UI thread; its result goes back
        // through callbackContext.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Any exception, such as a missing account or customer record, is reported to
                // JavaScript as an error carrying the exception's message.
                try {
                    RefsAccount account = Refs.getAccount();
                    UserAccount userAccount = MainApplication.getInstance().getUserAccount();
                    // The base URL is the customer record's URL entry stored under Refs.REFS_KEY;
                    // when that entry is missing, baseUrl becomes null.
                    CPSUrl baseUrlObject = userAccount.getCustomerRecord().getUrls().get(Refs.REFS_KEY);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("isDemoMode",userAccount.getCustomerRecord().isDemo());
                    jsonObject.put("route",MobileToolsApplication.getActiveRoute());
                    jsonObject.put("locale",Locale.getDefault().toString());
                    jsonObject.put("language",Locale.getDefault().getLanguage());
                    jsonObject.put("clientMode",MobileToolsApplication.getClientMode());
                    // The demo date is sent as an ISO 8601 string built by Iso8601DateFormat.
                    jsonObject.put("demoDate",Iso8601DateFormat.iso8601StringFromDate(account.getDemoDate()));
                    jsonObject.put("defaultSiteId",account.getDefaultSiteId());
                    // With org.json, putting a null value removes the key, so siteMap and baseUrl
                    // are left out of the result, not set to null, when they are missing.
                    jsonObject.put("siteMap",account.getSiteMap() == null ? null : JSONUtil.getJsonObjectFromMap(account.getSiteMap()));
                    jsonObject.put("baseUrl",baseUrlObject != null ? baseUrlObject.getUrl(): null);
                    jsonObject.put("appCodeRefsUrl",MobileToolsApplication.getAppCodeRefsUrl());
                    jsonObject.put("platform","android");
                    jsonObject.put("userName",userAccount.getUserName());
                    jsonObject.put("is24HourFormat",DateFormat.is24HourFormat(MainApplication.getAppContext()));

                    // Extra items are written last, so one with a built-in key such as "route"
                    // overrides the built-in value.
                    for (Map.Entry<String, String> entry : _extraContextItems.entrySet()) {
                        jsonObject.put(entry.getKey(),entry.getValue());
                    }

                    callbackContext.success(jsonObject);
                } catch (Exception ex) {
                    callbackContext.error(ex.getMessage());
                }
            }
        });
    }

    private void _getUrlFromCpsAccount(final String name, final CallbackContext callbackContext) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    CPSCustomerRecord customerRecord = MainApplication.getInstance().getUserAccount().getCustomerRecord();
                    // An unknown account name gives success with a null URL rather than an error.
                    CPSUrl urlEntry = customerRecord.getUrls().get(name);
                    String url = null;
                    if (urlEntry != null) {
                        url = urlEntry.getUrl();
                    }
                    callbackContext.success(url);
                } catch (Exception ex) {
                    callbackContext.error(ex.getMessage());
                }
            }
        });

    }

    private void _setWebViewToActiveController(final String route, final CallbackContext callbackContext) {
        String activeRoute = MobileToolsApplication.getActiveRoute();

        // A route that is not active gets success right away without moving the web view.
        if (!route.equals(activeRoute)) {
            callbackContext.success(); // Bail out if we're not the active route.
            return;
        }

        // Move the shared web view into the route's flipper on the main looper, after a short delay.
        Handler handler = new Handler(Looper.getMainLooper());

        // The move runs on the main looper after 50 ms, and success is sent only once it is done.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CordovaWebView cordovaWebView = MobileToolsApplication.getSharedCordovaWebView();
                SenchaWebViewFragment senchaWebViewFragment = MobileToolsApplication.fragmentForRoute(route);
                ViewFlipper flipper = senchaWebViewFragment.getFlipper();

                // There is one shared web view, and an Android view can have only one parent, so
                // it must be detached from its current parent before addView. addView would throw
                // IllegalStateException otherwise.
                ViewGroup currentParent = (ViewGroup) cordovaWebView.getView().getParent();

                if (!flipper.equals(currentParent)) {
                    if (currentParent != null) {
                        currentParent.removeView(cordovaWebView.getView());
                    }

                    flipper.addView(cordovaWebView.getView());
                }

                // Child index 1 is shown even when the web view was already inside this flipper.
                flipper.setDisplayedChild(1);
                callbackContext.success();
            }
        }, 50);
    }

    /**
     * The fragment and drawer are looked up on the calling thread; only the selection is posted to
     * the UI thread.
     */
    private void _setActiveTab(final String route) {
        final SenchaWebViewFragment fragment = MobileToolsApplication.fragmentForRoute(route);
        ApplicationActivity applicationActivity = (ApplicationActivity)this.cordova.getActivity();
        FragmentManager fm = applicationActivity.getSupportFragmentManager();
        // The drawer fragment is found by its TAG in the activity's support FragmentManager.
        final NavigationDrawerFragment ndf = (NavigationDrawerFragment)fm.findFragmentByTag(NavigationDrawerFragment.TAG);

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ndf.selectNavItemByFragment(fragment);
            }
        });
    }
}
