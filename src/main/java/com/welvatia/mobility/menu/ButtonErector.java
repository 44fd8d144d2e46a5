package com.welvatia.mobility.menu;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides implementation for erecting a button (menu item) that will call back to a CallbackContext when it is
 * clicked.
 */
public class ButtonErector implements MenuErector, MenuItem.OnMenuItemClickListener
{
	/**
	 * The callback to notify when this button is clicked.
	 */
	private final CallbackContext _callbackContext;

	/**
	 *  The button's title.
	 */
	private final String _title;
	/**
	 *  Button icon name.
	 */
	private final String _iconName;

	/**
	 * Defines how this button is to be shown in the action bar.
	 */
	private final int _showAsAction;

	/**
	 * Identifies this button as to which button was pressed in the web callback.
	 */
	private final int _buttonIndex;

	/**
	 * Create a new ButtonErector to erect a button that performs operations on the passed in CallbackContext.
	 * @param callbackContext The callback context to receive button pressed information.
	 * @param title The title of the button.
	 * @param iconName The name of the icon resource for the button.
	 * @param showAsAction Indicates how this button should be shown.
	 * @param buttonIndex The index of this button to be returned through the callback context.
	 */
	public ButtonErector(CallbackContext callbackContext, String title, String iconName, int showAsAction, int buttonIndex)
	{
		_callbackContext = callbackContext;
		_title = title;
		_iconName = iconName;
		_showAsAction = showAsAction;
		_buttonIndex = buttonIndex;
	}

	@Override
	public void erect(Context context, Menu menu)
	{
		MenuItem item = menu.add(_title);
		if ( _iconName != null )
		{
			// Strip away the file extension
			String resourceName = _iconName;
			// Only the text after the last dot is cut: "ic_add.png" becomes "ic_add" and
			// "ic.add.png" becomes "ic.add". A name without a dot is used unchanged.
			int extensionIndexPath = _iconName.lastIndexOf('.');
			if (extensionIndexPath != -1) {
				resourceName = _iconName.substring(0, extensionIndexPath);
			}

			// getIdentifier returns 0 when the app package has no drawable of that name. The item
			// is then kept without an icon.
			int resourceId = context.getResources().getIdentifier(resourceName, "drawable", context.getApplicationInfo().packageName);
			if ( resourceId != 0 )
				item.setIcon(resourceId);
			else
				Log.e("JDAMobility", "Could not find resourceId for icon: "+_iconName);
		}
		item.setOnMenuItemClickListener(this);
		// The value is passed straight through, so callers must supply MenuItem SHOW_AS_ACTION
		// flags.
		MenuItemCompat.setShowAsAction(item, _showAsAction);
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem)
	{
		JSONObject results = new JSONObject();
		try
		{
			results.put("buttonIndex", _buttonIndex);

			// Send the plugin result.
			PluginResult result = new PluginResult( PluginResult.Status.OK, results );
			// Keeping the callback lets the same Cordova callback receive every later click of
			// this button, not just the first.
			result.setKeepCallback(true);
			_callbackContext.sendPluginResult(result);
		}
		catch (JSONException e)
		{
			// If the JSON cannot be built, nothing is sent, but the click is still consumed.
			Log.e("JDAMobility", "Error building plugin result: " + e.getMessage());
		}

		// Returning true marks the click as handled, so no further menu handling runs for it.
		return true;
	}
}
