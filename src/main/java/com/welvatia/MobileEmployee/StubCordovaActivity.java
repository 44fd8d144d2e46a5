package com.welvatia.MobileEmployee;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * Empty implementation of the Cordova-based activity.
 */
public class StubCordovaActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The start page that config.xml's <content src> names.
        loadUrl(launchUrl);
    }
}
