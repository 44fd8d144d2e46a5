/*
 * Lets JavaScript set the title of a route's screen and add or clear action bar items on it.
 * execute looks up the screen fragment for a route, records that route, and then sends the call to
 * a title setter, to a builder that turns JSON button configs into MenuErector objects, or to a
 * remover. Menu changes are posted to the activity's UI thread. The recorded routes are the state
 * shared with onReset, which clears every button ever added and then forgets the routes. After
 * onDestroy, every call is refused.
 */
package com.welvatia.mobility.plugin;

import android.view.MenuItem;

import com.welvatia.mobility.MobileToolsApplication;
import com.welvatia.mobility.SenchaWebViewFragment;
import com.welvatia.mobility.menu.ButtonErector;
import com.welvatia.mobility.menu.DropDownErector;
import com.welvatia.mobility.menu.GroupedPickerErector;
import com.welvatia.mobility.menu.LabelErector;
import com.welvatia.mobility.menu.MenuErector;
import com.welvatia.mobility.menu.RefreshErector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class allows to configure the NavigationBar
 *
 * addBarButton:route:barButtonItem
 *
 *  Adds a single button to the menu of the passed route's fragment.
 *
 * addBarButtons:route:arrayOfBarButtonItems
 *
 *  Adds a set of buttons to the menu of the passed route's fragment.
 *
 * changeTitle:route:title
 *
 *  Changes the title of the passed route's fragment.
 *
 * removeAllButtons:route
 *
 *  Removes all the buttons from the menu of the passed route's fragment.
 *
 * This class also implements onReset and onDestroy.
 * This class RECORDS which routes it was called for.
 * onReset we remove ALL added buttons.
 */
public class NavigationBarComponentManager extends CordovaPlugin {
    /**
     * Action names accepted by execute; _isKnownAction must list every one of them, or execute
     * will reject it.
     */
    private static final String ADD_BAR_BUTTON_ACTION = "addBarButton";
    private static final String ADD_BAR_BUTTONS_ACTION = "addBarButtons";
    private static final String CHANGE_TITLE_ACTION = "changeTitle";
    private static final String REMOVE_ALL_BUTTONS_ACTION = "removeAllButtons";

    /**
     * Routes that got any action, title changes included. It is read and cleared by
     * _removeAllAddedComponents on reset.
     */
    private Set<String> routesWithComponentsAdded = new HashSet<String>();
    /**
     * Set once by onDestroy and never cleared, so every later execute returns false.
     */
    private boolean _isDestroyed;

    // out of the box button types
    private static final String BUTTON_TYPE_SYNC = "ButtonTypeSync";
    /**
     * Values of a button config's "type" key. _createMenuErectorForButtonConfig turns any type not
     * listed here into null.
     */
    private static final String BUTTON_TYPE_ICON = "ButtonTypeIcon";
    private static final String BUTTON_TYPE_TEXT = "ButtonTypeText";
    private static final String BUTTON_TYPE_DROP_DOWN = "ButtonTypeDropDown";
    private static final String BUTTON_TYPE_LABEL = "ButtonTypeLabel";
    private static final String BUTTON_TYPE_SPINNER = "ButtonTypeSpinner";
    private static final String BUTTON_TYPE_GROUPED_PICKER = "ButtonTypeGroupedPicker";

    @Override
    public void onReset() {
        super.onReset();
        // Removing all buttons here clears everything added since the last reset when the web view
        // resets.
        _removeAllAddedComponents();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _isDestroyed = true;
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean handled = false;

        if (_isDestroyed) {
            return handled;
        }

        // Unknown actions return false before args are read, so a malformed argument list for them
        // never throws.
        if (!_isKnownAction(action)) {
            return handled;
        }

        // When no fragment exists for the route, nothing is recorded, no callback result is sent,
        // and false is returned.
        String route = args.getString(0);
        SenchaWebViewFragment senchaWebViewFragment = MobileToolsApplication.fragmentForRoute(route);
        if (senchaWebViewFragment != null) {
            // The route is recorded before dispatch, so a reset also clears fragments that only
            // had their title changed.
            routesWithComponentsAdded.add(route);
            if (CHANGE_TITLE_ACTION.equals(action)) {
                // Unlike the menu actions, the title is set on the calling thread and success is
                // sent right away.
                _setFragmentTitle(senchaWebViewFragment,args.getString(1),callbackContext);
            } else if (ADD_BAR_BUTTON_ACTION.equals(action)) {
                _addButtonToFragmentForRoute(senchaWebViewFragment,args,callbackContext);
            } else if (ADD_BAR_BUTTONS_ACTION.equals(action)) {
                _addButtonsToFragmentForRoute(senchaWebViewFragment,args,callbackContext);
            } else if (REMOVE_ALL_BUTTONS_ACTION.equals(action)) {
                // Both this action and the menu additions send no result through callbackContext;
                // it goes only to the erectors, which may answer later.
                _removeAllButtonsForFragment(senchaWebViewFragment,callbackContext);
            }
            handled = true;
        }
        return handled;
    }

    /**
     * The null check only repeats the one already done in execute.
     */
    private void _removeAllButtonsForFragment(final SenchaWebViewFragment fragment, final CallbackContext callbackContext) {
        if (fragment != null) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.removeAllMenuErectors();
                }
            });
        }
    }

    /**
     * One UI-thread task is posted per fragment that still exists. The set is cleared at once,
     * before those tasks run, and routes whose fragment is gone are dropped without any work.
     */
    private void _removeAllAddedComponents() {
        for (String route : routesWithComponentsAdded) {
            final SenchaWebViewFragment fragment = MobileToolsApplication.fragmentForRoute(route);
            if (fragment != null) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.removeAllMenuErectors();
                    }
                });
            }
        }

        routesWithComponentsAdded.clear();
    }

    private boolean _isKnownAction(String action) {
        // Plain equals checks against the four action constants; any other string gives false.
        return action.equals(CHANGE_TITLE_ACTION) || action.equals(ADD_BAR_BUTTON_ACTION) || action.equals(ADD_BAR_BUTTONS_ACTION) || action.equals(REMOVE_ALL_BUTTONS_ACTION);
    }

    private void _setFragmentTitle(SenchaWebViewFragment senchaWebViewFragment, String title, CallbackContext callbackContext) {
        senchaWebViewFragment.setTitle(title);
        callbackContext.success();
    }

    /**
     * Index 1 must hold an array of button configs; execute has already used index 0 for the
     * route.
     */
    private void _addButtonsToFragmentForRoute(final SenchaWebViewFragment senchaWebViewFragment, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        JSONArray buttonConfigs = args.getJSONArray(1);

        final List<MenuErector> erectors = new ArrayList<MenuErector>();
        // The configs are walked from last to first, so the erectors are handed to the fragment in
        // reverse order. For example, configs [A, B, C] become [C, B, A].
        for (int i = buttonConfigs.length() - 1; i >= 0; i--) {
            JSONObject buttonConfig = buttonConfigs.getJSONObject(i);
            // Every button in the batch gets the same CallbackContext, so all of their events
            // report to one JavaScript callback.
            MenuErector menuErector = _createMenuErectorForButtonConfig(buttonConfig,callbackContext);
            // Configs with an unknown type are dropped without notice; the rest still get added.
            if (menuErector != null) {
                erectors.add(menuErector);
            }
        }

        // The list is built on the calling thread, where a JSONException can still abort the call
        // before any UI work is posted.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                senchaWebViewFragment.addMenuErectors(erectors);
            }
        });
    }

    private void _addButtonToFragmentForRoute(final SenchaWebViewFragment senchaWebViewFragment, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        JSONObject buttonConfig = args.getJSONObject(1);
        final MenuErector menuErector = _createMenuErectorForButtonConfig(buttonConfig,callbackContext);
        // An unknown button type adds nothing and sends no callback result.
        if (menuErector != null) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    senchaWebViewFragment.addMenuErectors(menuErector);
                }
            });
        }
    }

    private MenuErector _createMenuErectorForButtonConfig(JSONObject buttonConfig, CallbackContext callbackContext) throws JSONException {
        // "type" and "buttonIndex" are read for every config, so a label or spinner config without
        // "buttonIndex" still throws, even though those erectors never receive the index.
        String buttonType = buttonConfig.getString("type");
        int buttonIndex = buttonConfig.getInt("buttonIndex");
        MenuErector menuErector = null;

        if (BUTTON_TYPE_SYNC.equals(buttonType)) {
            // Sync buttons use a fixed icon name and no title; icon buttons take their name from
            // "iconPath".
            menuErector = new ButtonErector(callbackContext, null, "ic_action_refresh", MenuItem.SHOW_AS_ACTION_ALWAYS, buttonIndex);
        } else if (BUTTON_TYPE_ICON.equals(buttonType)) {
            String iconFileName = buttonConfig.getString("iconPath");
            menuErector = new ButtonErector(callbackContext, null, iconFileName, MenuItem.SHOW_AS_ACTION_ALWAYS, buttonIndex);
        } else if (BUTTON_TYPE_TEXT.equals(buttonType)) {
            String title = buttonConfig.getString("title");
            // Text buttons use SHOW_AS_ACTION_NEVER, so they show only in the overflow menu;
            // icon-based items use SHOW_AS_ACTION_ALWAYS.
            menuErector = new ButtonErector(callbackContext, title, null, MenuItem.SHOW_AS_ACTION_NEVER, buttonIndex);
        } else if (BUTTON_TYPE_DROP_DOWN.equals(buttonType)) {
            JSONArray dropDownStrings = buttonConfig.getJSONArray("dropDownStrings");
            String [] dropDownStringsArray = new String[dropDownStrings.length()];
            for (int i = 0; i < dropDownStringsArray.length; ++i) {
                dropDownStringsArray[i] = dropDownStrings.getString(i);
            }

            // When "selectionIndex" is missing it defaults to -1, and "iconPath" falls back to
            // null.
            int selectionIndex = buttonConfig.optInt("selectionIndex",-1);
            String iconFileName = buttonConfig.optString("iconPath",null);

            menuErector = new DropDownErector(cordova.getActivity(),callbackContext,dropDownStringsArray, buttonIndex,selectionIndex,iconFileName);
        } else if (BUTTON_TYPE_LABEL.equals(buttonType)) {
            String title = buttonConfig.getString("title");
            // Label and spinner erectors get no CallbackContext and no index, so they never report
            // back to JavaScript.
            menuErector = new LabelErector(title, MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else if (BUTTON_TYPE_SPINNER.equals(buttonType)) {
            menuErector = new RefreshErector(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else if (BUTTON_TYPE_GROUPED_PICKER.equals(buttonType)) {
            // The grouped picker gets the whole config and reads its own keys.
            menuErector = new GroupedPickerErector(cordova.getActivity(),callbackContext,buttonConfig);
        }
        return menuErector;
    }
}
