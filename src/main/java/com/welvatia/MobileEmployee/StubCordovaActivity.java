package com.welvatia.MobileEmployee;

import org.apache.cordova.CordovaActivity;

/**
 * Empty implementation of the Cordova-based activity.
 */
public class StubCordovaActivity extends CordovaActivity {

}
