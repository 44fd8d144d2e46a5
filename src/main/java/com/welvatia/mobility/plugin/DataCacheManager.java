/*
 * Exposes the shared NativeDataCacheManager to JavaScript as a Cordova plugin. The cache is loaded
 * from the activity when the plugin starts and written back whenever the app pauses or the plugin
 * is destroyed. Each JavaScript action runs on Cordova's thread pool and answers through its own
 * callback, so several reads and writes may reach the singleton from different threads at once.
 */
package com.welvatia.mobility.plugin;

import android.content.Context;

import com.welvatia.mobility.NativeDataCacheManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class DataCacheManager extends CordovaPlugin {

	
	// --------------------------------------------
	// Cordova Overriden Methods
	// --------------------------------------------

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		// Loading here, before any execute call arrives, lets loadData see what earlier sessions
		// stored.
		NativeDataCacheManager.getCacheManager().loadCache(cordova.getActivity());
	}

	@Override
	public void onPause(boolean multitasking) {
		super.onPause(multitasking);

		// Saving on every pause persists the cache even if the app is later killed in the
		// background without reaching onDestroy.
		NativeDataCacheManager.getCacheManager().saveCache(cordova.getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		NativeDataCacheManager.getCacheManager().saveCache(cordova.getActivity());
	}

	// -----------------------------------------------
	// Public Methods
	// -----------------------------------------------

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		boolean isExecuted = false;
		if(action.equals("saveData"))
		{
			isExecuted = true;
			saveData(args, callbackContext);
		}
		else if(action.equals("loadData"))
		{
			isExecuted = true;
			loadData(args, callbackContext);
		}
		else if(action.equals("clearCache"))
		{
			isExecuted = true;
			clearCache(callbackContext);
		}

		// False for any other action tells Cordova the action is not handled.
		return isExecuted;
	}

	// -----------------------------------------------
	// Private Helper Methods
	// -----------------------------------------------
	
	private void saveData(final JSONArray args, final CallbackContext callbackContext)
	{
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				// Expected args: [identifier, data array]. When an entry is missing or of the
				// wrong type, optString gives "" and optJSONArray gives null instead of throwing.
				String identifier = args.optString(0);
				JSONArray data = args.optJSONArray(1);

				try 
				{
					NativeDataCacheManager.getCacheManager().putDataForIdentifier(data, identifier);
					// Success is sent only after the store call returns; a JSONException from it
					// is reported as an error carrying its message.
					callbackContext.success();
				} 
				catch(JSONException jsone) 
				{
					callbackContext.error(jsone.getMessage());
				}
			}
		});
	}

	private void loadData(final JSONArray args, final CallbackContext callbackContext)
	{
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				String identifier = args.optString(0);

				try 
				{
					JSONArray data = NativeDataCacheManager.getCacheManager().getDataForIdentifier(identifier);
					// The stored array is sent back as the callback payload.
					callbackContext.success(data);
				} 
				catch(JSONException jsone) 
				{
					callbackContext.error(jsone.getMessage());
				}
			}
		});
	}

	private void clearCache(final CallbackContext callbackContext)
	{
		// The activity is read on the calling thread and handed to the worker as the context for
		// clearing.
		final Context context = cordova.getActivity();

		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				NativeDataCacheManager.getCacheManager().clearCache(context);
				callbackContext.success();
			}
		});
	}
}
