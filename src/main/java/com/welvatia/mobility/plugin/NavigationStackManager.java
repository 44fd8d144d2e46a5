package com.welvatia.mobility.plugin;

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
        cordova.getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
