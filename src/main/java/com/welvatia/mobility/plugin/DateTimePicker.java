/*
 * Opens a date and time picker from JavaScript and reports the choice back as epoch milliseconds.
 * execute keeps the callback in a field, and the dialog calls this plugin back through the
 * listener interface. The listener methods then answer through that stored callback.
 */
package com.welvatia.mobility.plugin;

import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DateTimePicker extends CordovaPlugin implements DateTimePickerDialog.IDatetimePickerListener{

	/**
	 * Stored callback context
	 */
    private CallbackContext _storedCallbackContext;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException {

		boolean isExecuted = false;

        if (action.equals("datetime")) {
        	isExecuted = true;
            // Only one callback is held, so a second request made before the first dialog closes
            // replaces it, and answers from both dialogs go to the newer caller.
            _storedCallbackContext = callbackContext;      
            JSONObject options = args.getJSONObject(0);
            
            _showDateTimePicker(options);
        }
		
		return isExecuted;
	}
	
	// ------------------------------------------------
	//  Private Helper Functions
	// ------------------------------------------------
	
	private void _showDateTimePicker(JSONObject options) throws JSONException {
        // options.date must be epoch milliseconds; a missing or non-numeric value throws
        // JSONException out of execute.
        long dateInMillisToStart = options.getLong("date");
        final Date dateToStart = new Date(dateInMillisToStart);
        // execute runs on the bridge's thread; the dialog is built and shown on the UI thread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DateTimePickerDialog.create(cordova.getActivity(), dateToStart, DateTimePicker.this).show();
            }
        });
	}


    // -------------------------------------------------
    // IDatetimePickerListener Implementation
    // -------------------------------------------------
    @Override
    public void onDateSelected(Date date) {
        // The result is a decimal string of the milliseconds, not a JSON number.
        _storedCallbackContext.success(Long.toString(date.getTime()));

    }

    @Override
    public void onCancel() {
        // Cancelling also reports success, but with no payload, which is how the caller tells it
        // apart from a selection.
        _storedCallbackContext.success();
    }
}
