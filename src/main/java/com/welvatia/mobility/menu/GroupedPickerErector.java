package com.welvatia.mobility.menu;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This menu item opens a GroupedPickerDialog built from the JSON config and sends the confirmed
 * group and value to the Cordova callback.
 */
public class GroupedPickerErector implements MenuErector, MenuItem.OnMenuItemClickListener,
                                             GroupedPickerDialog.IGroupedPickerDialogListener
{
	private final String _iconName;
	private final String _title;
	private final Activity _activity;
	private final CallbackContext _callbackContext;
	private final int _buttonIndex;
	private final List<GroupedPickerDialog.GroupedPickerGroup> _groups;
	private final int _initialGroupSelection;
	private final int _initialGroupValueSelection;
	private final String _confirmButtonText;
	private final String _cancelButtonText;

	public GroupedPickerErector(Activity activity, CallbackContext callbackContext, JSONObject buttonConfig)
			throws JSONException
	{
		// optString gives an empty string, not null, for a missing key, so the null check in
		// _applyIconToItem does not skip a missing icon path.
		_iconName = buttonConfig.optString("iconPath");
		_title = buttonConfig.optString("title");
		_confirmButtonText = buttonConfig.optString("androidConfirmButtonText");
		_cancelButtonText = buttonConfig.optString("androidCancelButtonText");
		_activity = activity;
		_callbackContext = callbackContext;
		// A missing buttonIndex defaults to 0.
		_buttonIndex = buttonConfig.optInt("buttonIndex");

		// groups, selection with its group and index, and each group's title and values are
		// required. A missing one throws JSONException from the constructor. Only
		// defaultSelectionIndex is optional and defaults to 0.
		JSONArray jsonGroups = buttonConfig.getJSONArray("groups");
		JSONObject jsonSelection = buttonConfig.getJSONObject("selection");
		_initialGroupSelection = jsonSelection.getInt("group");
		_initialGroupValueSelection = jsonSelection.getInt("index");
		// Groups are parsed once, and the same list goes to every dialog, so selectionIndex values
		// written by one dialog carry into the next.
		_groups = new ArrayList<>();

		for (int i = 0; i < jsonGroups.length(); i++)
		{
			JSONObject jsonGroup = (JSONObject)jsonGroups.get(i);
			JSONArray jsonValues = jsonGroup.getJSONArray("values");
			List<String> values = new ArrayList<>();

			for (int j = 0; j < jsonValues.length(); j++)
				values.add(jsonValues.getString(j));

			int index = jsonGroup.optInt("defaultSelectionIndex", 0);
			_groups.add(new GroupedPickerDialog.GroupedPickerGroup(jsonGroup.getString("title"),
					index, values));
		}
	}

	/**
	 * Creates the menu item.
	 *
	 * @param context The android context object.
	 * @param menu The android menu object to add the button to.
	 */
	@Override
	public void erect(Context context, Menu menu)
	{
		MenuItem item = menu.add(_title);
		_applyIconToItem(item, _iconName, context);

		item.setOnMenuItemClickListener(this);
		// This item is always shown in the action bar, unlike ButtonErector, which takes the mode
		// from its caller.
		MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	/**
	 * Handler for when the menu item has been clicked. We need to create and show the grouped picker.
	 *
	 * @param menuItem The android menu item object.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem menuItem)
	{
		// Each click builds a new dialog from the initial selection from the config, so a
		// previously confirmed choice is not the starting point.
		GroupedPickerDialog groupedPickerDialog = new GroupedPickerDialog(_activity, _title, _confirmButtonText,
				_cancelButtonText, _groups, _initialGroupSelection, _initialGroupValueSelection, this);
		groupedPickerDialog.showDialog();
		return true;
	}

	/**
	 * Handler for when a selection has been made in the grouped picker.
	 *
	 * @param group The group that was selected.
	 * @param index The index within the selected group that was selected.
	 */
	@Override
	public void onSelect(int group, int index)
	{
		JSONObject results = new JSONObject();
		try
		{
			results.put("group", group);
			results.put("index", index);
			results.put("buttonIndex", _buttonIndex);

			// Send the plugin result.
			PluginResult result = new PluginResult( PluginResult.Status.OK, results );
			// Keeping the callback lets every later confirmation reach the same Cordova callback.
			result.setKeepCallback(true);
			_callbackContext.sendPluginResult(result);
		}
		catch (JSONException e)
		{
			// If the JSON cannot be built, nothing is sent for this selection.
			Log.e("JDAMobility", "Error building plugin result: " + e.getMessage());
		}
	}

	/**
	 * Applies the icon to the menu item.
	 *
	 * @param item The actual menu item.
	 * @param iconName The name of the icon; any file extension is stripped before lookup.
	 * @param context The android context object.
	 */
	private void _applyIconToItem(MenuItem item, String iconName, Context context)
	{
		if (iconName != null)
		{
			// Strip away the extension
			String resourceName = iconName;
			int extensionIndexPath = iconName.lastIndexOf('.');

			if (extensionIndexPath != -1)
				resourceName = iconName.substring(0, extensionIndexPath);

			int resourceId = context.getResources().getIdentifier(resourceName, "drawable",
					context.getApplicationInfo().packageName);

			if ( resourceId != 0 )
				item.setIcon(resourceId);
			else
				Log.e("JDAMobility", "Could not find resourceId for icon: " + iconName);
		}
	}
}
