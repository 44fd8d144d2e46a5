/*
 * Contract for building the shared Cordova web view for an ApplicationActivity and recording it.
 */
package com.welvatia.mobility;

import org.apache.cordova.CordovaWebView;

public interface CordovaWebViewController {

    void initializeWebView(final ApplicationActivity applicationActivity);
    void setWebView(final CordovaWebView sharedCordovaWebView);

}
