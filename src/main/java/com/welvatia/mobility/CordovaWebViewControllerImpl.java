/*
 * Builds a single CordovaWebView held by this controller, or reuses it, for each
 * ApplicationActivity. It initializes the view with the plugin entries and preferences from
 * Cordova's config.xml and publishes it through MobileToolsApplication. initializeWebView runs
 * once per activity creation, and setWebView keeps the field and the application-level copy in
 * step. On older or specific Android versions it switches the view to software rendering.
 */
package com.welvatia.mobility;

import android.os.Build;
import android.view.View;

import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;

public class CordovaWebViewControllerImpl implements CordovaWebViewController {

    private ApplicationActivity      _applicationActivity;
    private CordovaWebView           _sharedCordovaWebView;

    @Override
    public void initializeWebView(final ApplicationActivity applicationActivity) {
        _applicationActivity = applicationActivity;

        MobileToolsApplication.setNeedsToLoadPlugins(true);

        final ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(_applicationActivity);

        final CordovaPreferences preferences = parser.getPreferences();
        // Attaches the activity's intent extras, including the tabs URL that
        // ApplicationActivity.onCreate put there, as the preferences bundle.
        preferences.setPreferencesBundle(_applicationActivity.getIntent().getExtras());

        final List<PluginEntry> pluginEntries = parser.getPluginEntries();

        // An engine is created on every call but used only when no web view exists yet.
        final CordovaWebViewEngine engine = CordovaWebViewImpl.createEngine(applicationActivity, preferences);
        // An existing web view is kept and initialized again below with the new activity and
        // plugins.
        if (_sharedCordovaWebView == null) {
            _sharedCordovaWebView = new CordovaWebViewImpl(engine);
        }

        _sharedCordovaWebView.init(_applicationActivity, pluginEntries, preferences);

        // Publishing lets ApplicationActivity's onPause and onResume find the view through
        // MobileToolsApplication.
        this.setWebView(_sharedCordovaWebView);

        // SDK_INT below 19, or equal to 21 or 22, selects software rendering.
        boolean needsPreKitKatContentFlickeringFix = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT);
        boolean needsLollipopContentArtifactingFix = (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP);
        boolean needsLollipopMr1ContentArtifactingFix = (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1);

        if (needsPreKitKatContentFlickeringFix || needsLollipopContentArtifactingFix || needsLollipopMr1ContentArtifactingFix) {
            // On pre-KitKat, SDK 21 and SDK 22 devices, fall back to software rendering
            // for this WebView instead of hardware-accelerated rendering.
            _sharedCordovaWebView.getView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void setWebView(final CordovaWebView sharedCordovaWebView) {
        _sharedCordovaWebView = sharedCordovaWebView;
        MobileToolsApplication.setSharedCordovaWebView(sharedCordovaWebView);
    }
}
