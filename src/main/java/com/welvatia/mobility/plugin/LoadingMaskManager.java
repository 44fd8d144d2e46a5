/*
 * Lets JavaScript show or hide the application's loading mask. Each request runs on the UI thread
 * and reports success after the mask call. Once the plugin has been destroyed, execute reports
 * every action as not handled.
 */
package com.welvatia.mobility.plugin;

import com.welvatia.mobility.ApplicationActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class LoadingMaskManager extends CordovaPlugin {

	private static final String SHOW_LOADING_MASK = "showLoadingMask";
	private static final String HIDE_LOADING_MASK = "hideLoadingMask";

	/**
	 * Set by onDestroy and never cleared.
	 */
	private boolean _isDestroyed;

	/*
	 * (non-Javadoc)
	 * @see org.apache.cordova.CordovaPlugin#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		_isDestroyed = true;
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		
		// After destruction, even known actions leave this false, so no mask call is made.
		boolean isExecuted = false;

		// Don't do anything once the plugin has been destroyed
		if (!_isDestroyed && _isKnownAction(action))
		{
			if(SHOW_LOADING_MASK.equals(action)) {
				isExecuted = true;
				_showActivityIndicator(callbackContext);
			}
			else if(HIDE_LOADING_MASK.equals(action)) {
				isExecuted = true;
				_hideActivityIndicator(callbackContext);
			}
		}

		return isExecuted;
	}

	private void _showActivityIndicator(final CallbackContext callbackContext) {
		// The cast requires the Cordova activity to be an ApplicationActivity; any other activity
		// throws ClassCastException.
		final ApplicationActivity applicationActivity = (ApplicationActivity) cordova.getActivity();
		applicationActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				applicationActivity.showLoadingMask();
				// Success is sent after the mask call, so the caller's callback runs with the mask
				// already up.
				callbackContext.success();
			}
		});
	}

	private void _hideActivityIndicator(final CallbackContext callbackContext) {
		final ApplicationActivity applicationActivity = (ApplicationActivity) cordova.getActivity();
		applicationActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				applicationActivity.hideLoadingMask();
				callbackContext.success();
			}
		});
	}
	
	private boolean _isKnownAction(String action) {
		return (action.equals(SHOW_LOADING_MASK) || action.equals(HIDE_LOADING_MASK));
	}
}
