/*
 * Connects JavaScript listeners to the app-wide NotificationCenter so both sides can post and
 * receive named notifications. For each notification name, a map keeps the CallbackContexts of
 * JavaScript handlers by handler id. The plugin registers itself with NotificationCenter as an
 * observer when the first handler for a name is added, and unregisters when the last is removed.
 * notificationPosted converts the posted data into a PluginResult and sends it to every handler of
 * that name, keeping their callbacks open for the next post.
 */
package com.welvatia.mobility.plugin;

import com.welvatia.mobility.ui.models.INotificationObserver;
import com.welvatia.mobility.ui.models.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an observer this plugin receives every notification it registered for, whoever posted it.
 */
public class NotificationManager extends CordovaPlugin implements INotificationObserver {
    /**
     * Maps notification name to handler id to the JavaScript callback. A name is present only
     * while at least one handler is registered for it.
     */
    private Map<String,Map<String,CallbackContext>> _callbacks = new HashMap<String,Map<String,CallbackContext>>();

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        boolean handled = false;

        if (action.equals("addListener")) {
            handled = true;
            addListener(args, callbackContext);
        } else if (action.equals("removeListener")) {
            handled = true;
            removeListener(args, callbackContext);
        } else if (action.equals("postNotification")) {
            handled = true;
            postNotification(args,callbackContext);
        }

        return handled;
    }

    private void addListener(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String notificationName = args.getString(0);
        String handlerId = args.getString(1);

        Map<String,CallbackContext> callback = null;

        // If we don't exist, create it and store :)
        if(!_callbacks.containsKey(notificationName)) {
            // The first handler for a name creates its map and registers with NotificationCenter;
            // later handlers reuse both.
            callback = new HashMap<String,CallbackContext>();
            _callbacks.put(notificationName,callback);
            NotificationCenter.addObserver(this,notificationName);
        } else {
            callback = _callbacks.get(notificationName);
        }

        // A repeated handler id replaces its earlier callback. No result is sent now, so this
        // context stays open for notificationPosted.
        callback.put(handlerId,callbackContext);

    }

    private void removeListener(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String notificationName = args.getString(0);
        String handlerId = args.getString(1);

        // An unknown name or handler id removes nothing, but success is still sent.
        if(_callbacks.containsKey(notificationName)) {
            Map<String,CallbackContext> callback = _callbacks.get(notificationName);
            if(callback.containsKey(handlerId)) {
                callback.remove(handlerId);
            }

            // When the last handler for a name goes, the name is dropped and the observer
            // unregisters, so a later addListener registers again.
            if (callback.isEmpty()) {
                _callbacks.remove(notificationName);
                NotificationCenter.removeObserver(this,notificationName);
            }
        }



        callbackContext.success();
    }

    private void postNotification(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String notificationName = args.getString(0);
        // Index 1 must be a JSON object; any other value throws JSONException before anything is
        // posted.
        JSONObject data = args.getJSONObject(1);
        NotificationCenter.pushNotification(notificationName,this,data);
        callbackContext.success();
    }

    @Override
    public void notificationPosted(String notification, Object sender, Object data) {
        // handle the notifications for JS
        PluginResult result = resultForData(data);
        // Keeping the callback lets one JavaScript handler receive every later post, not just the
        // first one.
        result.setKeepCallback(true);

        // A single result object is shared by all handlers of the name.
        for (CallbackContext callbackContext : _callbacks.get(notification).values()) {
            callbackContext.sendPluginResult(result);
        }
    }

    /**
     * Maps only the listed types to typed results. Other numbers such as Double or Long go to the
     * last branch, so a Double 1.5 reaches JavaScript as the text "Unknown notification data
     * type".
     */
    private PluginResult resultForData(Object data) {
        if (data == null) {
            return new PluginResult(PluginResult.Status.OK);
        } else if (data instanceof String) {
            return new PluginResult(PluginResult.Status.OK, (String)data);
        } else if (data instanceof Float) {
            return new PluginResult(PluginResult.Status.OK, ((Float) data).floatValue());
        } else if (data instanceof Integer) {
            return new PluginResult(PluginResult.Status.OK, ((Integer) data).intValue());
        } else if (data instanceof Boolean) {
            return new PluginResult(PluginResult.Status.OK, ((Boolean) data).booleanValue());
        } else if (data instanceof byte[]) {
            return new PluginResult(PluginResult.Status.OK, (byte[])data);
        } else if (data instanceof JSONObject) {
            return new PluginResult(PluginResult.Status.OK, (JSONObject)data);
        } else if (data instanceof JSONArray) {
            return new PluginResult(PluginResult.Status.OK, (JSONArray)data);
        } else {
            return new PluginResult(PluginResult.Status.OK, "Unknown notification data type");
        }
    }
}
