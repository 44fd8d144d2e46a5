package com.welvatia.mobility;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.welvatia.mobility.networking.UserAccount;
import com.welvatia.mobility.networking.refs.RefsLoginProvider;
import com.welvatia.mobility.ui.models.INotificationObserver;
import com.welvatia.mobility.ui.models.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaWebView;

/**
 * Manages application level singleton logic for the Android Mobile Tools
 * framework.
 *
 */
public class MobileToolsApplication implements INotificationObserver {
    /**
     * The client mode chooses which build of content the tabs load: "min", "src" or "debug".
     */
    public static final String CLIENT_MODE_MIN = "min";
    public static final String CLIENT_MODE_SRC = "src";
    public static final String CLIENT_MODE_DEBUG = "debug";

    private static String _clientMode = CLIENT_MODE_MIN;
    private static String _activeRoute;
    private static String _appCodeRefsUrl;
    private static String _appName;
    private static String _appTitle;
    private static boolean _useEmbeddedAppCode;
    private static boolean _useLocalTabsJson;
    private static CordovaWebView _sharedCordovaWebView;
    private static MobileToolsApplication _mobileToolsApplicationInstance;
    /**
     * Keyed by route. Setting a fragment for a route that is already present replaces the earlier
     * one. The map is emptied on logout.
     */
    private static Map<String, SenchaWebViewFragment> _fragmentsKeyedOnRoute = new HashMap<String, SenchaWebViewFragment>();
    private static CordovaWebViewController _cordovaWebViewController;
    private static boolean _needsToLoadPlugins = false;
    /**
     * This is true only after injectCordova has run on the page currently loaded. loadWebView
     * resets it, and navigateToRoute does nothing in the WebView while it is false.
     */
    private static boolean _hasInjectedCordova = false;

    /**
     * Start up the application with the provided title and use the CordovaConfigNameParser to get the app name.
     *
     */
    public static void launch(HybridApplication app, String title) {
        // Must set LoginProvider before calling login functions
        app.getUserAccount().setLoginProvider(new RefsLoginProvider());

        CordovaConfigNameParser nameParser = new CordovaConfigNameParser();

        // Create the instance and register it for logout notifications
        _mobileToolsApplicationInstance = new MobileToolsApplication();
        // The name registered here must match the string checked in notificationPosted, or logout
        // teardown never runs.
        NotificationCenter.addObserver(_mobileToolsApplicationInstance,
                UserAccount.MFUSER_ACCOUNT_LOGGED_OUT);

        // Parse the name from config.xml
        _appName = nameParser.parseAppName(app);
        _appTitle = title;
    }

    /**
     * When embedded App-Code is used, we require "min" mode for app-code.
     *
     * @return
     */
    public static String getClientMode() {
        // Embedded App-Code always reports "min", whatever setClientMode stored.
        if (_useEmbeddedAppCode) {
            return CLIENT_MODE_MIN;
        }

        return _clientMode;
    }

    /**
     * Sets the client-mode; determines which mode of content to load for tabs.
     *
     * @param clientMode
     */
    public static void setClientMode(String clientMode) {
        _clientMode = clientMode;
    }

    /**
     * Get the active route.
     *
     * @return the active route
     */
    public static String getActiveRoute() {
        return _activeRoute;
    }

    /**
     * Navigate to the specified route.
     *
     * @param route
     *            the route to navigate to
     */
    public static void navigateToRoute(String route) {
        // Save the Backbone route for later.
        _activeRoute = route;

        // If we are already initialized, we navigate right away,
        // otherwise remember route for later.
        if (_hasInjectedCordova) {
            // For route "tasks" this builds "(function() { window.location.hash = 'tasks'; }());".
            // Before injection, only _activeRoute is updated.
            String scriptToNavigateToRoute = "(function() { window.location.hash = '"
                    + route + "'; }());";
            MobileToolsApplication.executeJavascriptInWebView(
                    scriptToNavigateToRoute, _sharedCordovaWebView);
        }
    }

    /**
     * Gets the RefsUrl we will use to retrieve App-Code bundles from.
     *
     * @return the RefsUrl for App-Code bundles
     */
    public static String getAppCodeRefsUrl() {
        return _appCodeRefsUrl;
    }

    /**
     * Allows developers to override the RefsUrl used to retrieve App-Code
     * bundles.
     *
     * @param refsUrl
     *            the specified refs url
     */
    public static void setAppCodeRefsUrl(String refsUrl) {
        _appCodeRefsUrl = refsUrl;
    }

    /**
     * Gets a value indicating whether embedded App-Code will be used.
     *
     * @return
     */
    public static boolean getUseEmbeddedAppCode() {
        return _useEmbeddedAppCode;
    }

    /**
     * Allows developers to specify whether or not embedded App-Code will be
     * used.
     *
     * @param useEmbeddedAppCode
     *            whether embedded App-Code should be used
     */
    public static void setUseEmbeddedAppCode(boolean useEmbeddedAppCode) {
        _useEmbeddedAppCode = useEmbeddedAppCode;
    }

    /**
     * Gets a value indicating whether we will use local tabs.json.
     *
     * @return
     */
    public static boolean getUseLocalTabsJson() {
        return _useLocalTabsJson;
    }

    /**
     * Allows developers to specify that we should load tabs.json from
     * disk. Generally only used for development.
     *
     * @param useLocalTabsJson
     */
    public static void setUseLocalTabsJson(boolean useLocalTabsJson) {
        _useLocalTabsJson = useLocalTabsJson;
    }

    /**
     * Gets the name that is used in config.xml for this mobile client.
     *
     * @return
     */
    public static String getAppName() {
        return _appName;
    }

    /**
     * Gets the human-readable Title for this mobile client. It is
     * developer-defined and is a one-time description of the application.
     *
     * @return
     */
    public static String getAppTitle() {
        return _appTitle;
    }

    /**
     * Gets the CordovaWebView that is shared across tabs.
     *
     * @return
     */
    public static CordovaWebView getSharedCordovaWebView() {
        return _sharedCordovaWebView;
    }

    /**
     * Sets the CordovaWebView that is shared across tabs.
     *
     * @param sharedCordovaWebView
     */
    public static void setSharedCordovaWebView(
            CordovaWebView sharedCordovaWebView) {
        _sharedCordovaWebView = sharedCordovaWebView;
    }

    /**
     * Sets a Fragment for the specified route.
     *
     * @param fragment
     *            the fragment
     * @param route
     *            the specified route
     */
    public static void setFragmentForRoute(SenchaWebViewFragment fragment,
                                           String route) {
        _fragmentsKeyedOnRoute.put(route, fragment);
    }

    /**
     * Gets a sencha WebViewFragment for the specified backbone route.
     *
     * @param route
     *            the backbone route
     * @return
     */
    public static SenchaWebViewFragment fragmentForRoute(String route) {
        return _fragmentsKeyedOnRoute.get(route);
    }

    /**
     * Executes a string of Javascript in the given WebView. Calling this method
     * is the same as calling loadUrl on the WebView.
     *
     * @param javascript
     *            the javascript
     * @param webView
     *            the WebView
     */
    public static void executeJavascriptInWebView(String javascript,
                                                  CordovaWebView webView) {
        // With no WebView, the script is dropped without an error. This happens before
        // setSharedCordovaWebView or after clearWebView.
        if (webView != null) {
            // The "javascript:" prefix makes loadUrl evaluate the script in the current page
            // rather than navigate away from it.
            String js = "javascript:" + javascript;
            webView.loadUrl(js);
        }
    }

    /**
     * Loads the index page into the shared WebView.
     *
     */
    public static void loadWebView(Context context) {
        // The shared WebView must already be set; a null here throws NullPointerException.
        CordovaWebView webView = getSharedCordovaWebView();

        String url = AppCodeManager.getUrlForIndexPage(context);

        // We only want to load the plugins when we absolutely have to.
        webView.loadUrlIntoView(url, _needsToLoadPlugins);

        // reset state
        _needsToLoadPlugins = false;
        // The freshly loaded page has no Cordova yet, so injectCordova may run again. Route
        // navigation waits until it does.
        _hasInjectedCordova = false;
    }

    /**
     * Injects Cordova once into the shared WebView.
     *
     */
    public static void injectCordova() {
        if (!_hasInjectedCordova) {
            // The flag is set even when the shared WebView is null and the script goes nowhere.
            _hasInjectedCordova = true;

            String scriptToInjectCordova = "Jda.mobility.Loader.loadScript('file:///android_asset/www/cordova.js');";
            MobileToolsApplication.executeJavascriptInWebView(
                    scriptToInjectCordova, _sharedCordovaWebView);
        }
    }

    public static void clearWebView() {
        if (_sharedCordovaWebView != null) {
            View cordovaView = _sharedCordovaWebView.getView();
            ViewGroup parent = null;

            // The view is detached from its parent before handleDestroy, so no layout keeps
            // holding a destroyed view.
            if (cordovaView.getParent() != null) {
                parent = (ViewGroup) cordovaView.getParent();
                parent.removeView(cordovaView);
            }

            _sharedCordovaWebView.handleDestroy();
            // After this, getSharedCordovaWebView returns null until a new one is set, and
            // loadWebView would throw.
            _sharedCordovaWebView = null;
        }
    }

    /**
     * Gets the CordovaWebViewController. This is only necessary for Apps that
     * do not used the embedded MobileToolsWebView.
     *
     * @return the CordovaWebViewController
     */
    public static CordovaWebViewController getCordovaWebViewController() {
        // With no controller set, each call returns a new CordovaWebViewControllerImpl. That
        // instance is not stored.
        return _cordovaWebViewController == null ? new CordovaWebViewControllerImpl()
                : _cordovaWebViewController;
    }

    /**
     * Sets the CordovaWebViewController. This is only necessary for Apps that
     * do not used the embedded MobileToolsWebView.
     *
     * @param cordovaWebViewController
     *            the CordovaWebViewController
     */
    public static void setCordovaWebViewController(
            CordovaWebViewController cordovaWebViewController) {
        _cordovaWebViewController = cordovaWebViewController;
    }

    /**
     * Sets the needs to load plugins flag on our CordovaWebView.
     *
     * @param needsToLoadPlugins
     *            the needs to load plugins flag
     */
    public static void setNeedsToLoadPlugins(boolean needsToLoadPlugins) {
        MobileToolsApplication._needsToLoadPlugins = needsToLoadPlugins;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.welvatia.mobility.ui.models.INotificationObserver#notificationPosted
     * (java.lang.String, java.lang.Object, java.lang.Object)
     */
    @Override
    public void notificationPosted(String notificationName, Object object,
                                   Object data) {
        if (notificationName.equals(UserAccount.MFUSER_ACCOUNT_LOGGED_OUT)) {
            // Persist cache contents to disk, then tear down the shared WebView.
            if (_sharedCordovaWebView != null) {
                // The cache is saved first because its Context comes from the WebView, which
                // clearWebView nulls out.
                NativeDataCacheManager.getCacheManager().saveCache(
                        _sharedCordovaWebView.getContext());
                clearWebView();
            }

            // Route fragments are dropped on logout even when there was no WebView to clear.
            _fragmentsKeyedOnRoute.clear();
        }
    }
}
