/*
 * Shows native alert, confirm and prompt dialogs for JavaScript. Each action unpacks its
 * positional arguments and passes them to show, or to showList for a confirm with several labels.
 * Both methods build the dialog on the UI thread and answer the callback once a button or item is
 * chosen. A confirmed answer is sent as OK, carrying the entered text for a prompt or the chosen
 * label for a list. Cancelling or pressing the negative button sends NO_RESULT.
 */
package com.welvatia.mobility.plugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class DialogManager extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
			throws JSONException {

		boolean isExecuted = false;		
		 
        if(action.equals("alert"))
        {
        	isExecuted = true;
        	alert(args, callbackContext);
        }
        else if(action.equals("confirm"))
        {
        	isExecuted = true;
        	confirm(args, callbackContext);
        }
        else if(action.equals("prompt"))
        {
        	isExecuted = true;
        	prompt(args, callbackContext);
        }
        // Returns false for any other action so Cordova treats it as not handled.
        return isExecuted;
	}

	// ---------------------------------------------------
	// Private Helper Functions
	// ---------------------------------------------------

	private void alert(JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		// Expected args: [message, title, button label]; getString throws JSONException when an
		// entry is missing.
		String message = args.getString(0);
		String title = args.getString(1);
		String button = args.getString(2);
		
		// A null cancel label means no negative button, and a null input default means no text
		// field.
		this.show(message, title, button, null, null, callbackContext);
	}
	
	private void confirm(JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		String message = args.getString(0);
		String title = args.getString(1);
		// Expected args: [message, title, label array, cancel label].
		JSONArray buttonLabelsArray = args.getJSONArray(2);
		String cancel = args.getString(3);
		
        // Two or more labels become a tappable list; for example, ["Yes","No"] shows both as items
        // and returns the tapped one. Exactly one label becomes a single button. An empty array
        // reaches getString(0), which throws JSONException.
        if(buttonLabelsArray.length() > 1) {

            List<String> buttonLabelsList = new ArrayList<String>();

            for(int i = 0; i < buttonLabelsArray.length(); i++) {
                buttonLabelsList.add(buttonLabelsArray.getString(i));
            }

            String[] buttonLabels = buttonLabelsList.toArray(new String[buttonLabelsList.size()]);

            this.showList(message, title, buttonLabels, cancel, callbackContext);

        } else {

            this.show(message, title, buttonLabelsArray.getString(0), cancel, null, callbackContext);
        }
	}
	
	private void prompt(JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		String message = args.getString(0);
		String title = args.getString(1);

		// Expected args: [message, title, [ok label, cancel label], default]; the label array
		// needs at least two entries.
		JSONArray buttonLabels = args.getJSONArray(2);
		String okLabel = buttonLabels.getString(0);
		String cancelLabel = buttonLabels.getString(1);
		
		// This default is the non-null value that switches show into prompt mode with a text
		// field.
		String inputDefaultValue = args.getString(3);
		
		this.show(message, title, okLabel, cancelLabel, inputDefaultValue, callbackContext);
	}

	private synchronized void show(final String message, 
			final String title, 
			final String okLabel,
			final String cancelLabel, 
			final String inputDefaultValue, 
			final CallbackContext callbackContext) {

		final CordovaInterface cordova = this.cordova;
		final Runnable runnable = new Runnable() {
			public void run() {
				
				//-----------------------------------
				// Initialize and configure an AlertDialog
				//-----------------------------------
				AlertDialog.Builder dialog = new AlertDialog.Builder(cordova.getActivity());
				final EditText promptInput = new EditText(cordova.getActivity());
				dialog.setMessage(message);
				dialog.setCancelable(true);
				
				// The string "null" is also skipped, covering a null title that arrived as text.
				if (title != null && !title.equals("null"))
				{
					dialog.setTitle(title);
				}
				if(inputDefaultValue != null)
				{
					// The default is set as a hint, not as text, so pressing OK on an untouched
					// field returns an empty string.
					promptInput.setHint(inputDefaultValue);
					dialog.setView(promptInput);
				}

				dialog.setPositiveButton(okLabel,new AlertDialog.OnClickListener() 
				{
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(inputDefaultValue != null)
						{
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, 
									promptInput.getText().toString()));
						}
						else
						{
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
						}
					}
				});

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						dialog.dismiss();
						// The back button or a touch outside reports NO_RESULT, the same as the
						// negative button.
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
					}
				});
				
				if(cancelLabel != null)
				{
					dialog.setNegativeButton(cancelLabel, new AlertDialog.OnClickListener() 
					{
						
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
						}
					});
				}

				dialog.create();
				dialog.show();
			}
		};
		// synchronized only serialises posting the runnable; the dialog is built and shown later
		// on the UI thread.
		cordova.getActivity().runOnUiThread(runnable);
	}

	private synchronized void showList(final String message,
			final String title,
			final String[] buttonLabels,
			final String cancelLabel,
			final CallbackContext callbackContext) {

		final CordovaInterface cordova = this.cordova;
		final Runnable runnable = new Runnable() {
			public void run() {

				//-----------------------------------
				// Initialize and configure an AlertDialog
				//-----------------------------------
				AlertDialog.Builder dialog = new AlertDialog.Builder(cordova.getActivity());
				// The message goes in the title slot, and the labels fill the body as a list.
				dialog.setTitle(message);

				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
					}
				});

				dialog.setItems(buttonLabels, new AlertDialog.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// which is the tapped item's index into buttonLabels, so the label text
						// itself is returned.
						callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, buttonLabels[which]));
					}
				});

				if(cancelLabel != null)
				{
					dialog.setNegativeButton(cancelLabel, new AlertDialog.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));
						}
					});
				}

				dialog.create();
				dialog.show();
			}
		};
		cordova.getActivity().runOnUiThread(runnable);
	}
}
