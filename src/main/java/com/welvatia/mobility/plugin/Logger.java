/*
 * Forwards JavaScript console-style messages to the Android log under one tag. The action name
 * picks the log level. Each entry in the argument array is written as a separate log line, and
 * success with no payload is sent after all of them are written.
 */
package com.welvatia.mobility.plugin;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Logger extends CordovaPlugin
{
	/**
	 * Every line this plugin writes uses this tag, so filtering logcat by it shows all of them.
	 */
	private static final String TAG = "MobileTools";

	private static final String LOG   = "log";
	private static final String ERROR = "error";
	private static final String WARN  = "warn";
	private static final String INFO  = "info";
	private static final String DEBUG = "debug";
	// trace maps to verbose logging in android
	private static final String TRACE  = "trace";

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		boolean isExecuted = false;
		if(action.equals(DEBUG))
		{
			isExecuted = true;
			logDebug(args, callbackContext);
		}
		else if(action.equals(ERROR))
		{
			isExecuted = true;
			logError(args, callbackContext);
		}
		else if(action.equals(LOG) || action.equals(INFO))
		{
			// "log" and "info" both map to the info level.
			isExecuted = true;
			logInfo(args, callbackContext);
		}
		else if(action.equals(TRACE))
		{
			isExecuted = true;
			logVerbose(args, callbackContext);
		}
		else if(action.equals(WARN))
		{
			isExecuted = true;
			logWarn(args, callbackContext);
		}
		
		// False for any other level name marks the action as not handled.
		return isExecuted;
	}

	private void logDebug(JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		// An empty args array logs nothing but still reports success.
		for(int index = 0; index < args.length(); index++)
		{
			// A JSONException here stops the loop, leaving earlier entries logged and sending no
			// success.
			Log.d(TAG, args.getString(index));
		}
		callbackContext.success();
	}
	
	private void logError(JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		for(int index = 0; index < args.length(); index++)
		{
			Log.e(TAG, args.getString(index));
		}
		callbackContext.success();
	}

	private void logInfo(JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		for(int index = 0; index < args.length(); index++)
		{
			Log.i(TAG, args.getString(index));
		}
		callbackContext.success();
	}
	
	private void logVerbose(JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		for(int index = 0; index < args.length(); index++)
		{
			Log.v(TAG, args.getString(index));
		}
		callbackContext.success();
	}
	
	private void logWarn(JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		for(int index = 0; index < args.length(); index++)
		{
			Log.w(TAG, args.getString(index));
		}
		callbackContext.success();
	}
}
