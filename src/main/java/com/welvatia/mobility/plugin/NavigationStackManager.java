package com.welvatia.mobility.plugin;

import android.support.v7.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * pushController
 *
 *  Enables the up navigation in the action bar.
 **/
public class NavigationStackManager extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean handled = false;

        // Only "pushController" is handled. Other actions return false, and the callback context
        // is left untouched either way.
        if (action.equals("pushController")) {
            handled = true;
            _pushController();
        }

        return handled;
    }

    private void _pushController() {
        // The main screen's action bar is the support library's Toolbar, changed on the UI thread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((AppCompatActivity) cordova.getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        });
    }
}
