package com.welvatia.mobility.menu;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides implementation for erecting a drop-down menu that will call back to a CallbackContext when an item in the
 * menu is clicked.
 */
public class DropDownErector implements MenuErector, MenuItem.OnMenuItemClickListener
{
	/**
	 * This counter is shared by all instances so each erected drop-down gets a distinct submenu
	 * ID. It starts at 0, so the first ID is 1.
	 */
	private final static AtomicInteger _dropDownIdIncrementer = new AtomicInteger();
	private final CallbackContext _callbackContext;
	private final int _buttonIndex;
	private final String[] _items;
	private int _selectedIndex = -1;
	private final String _iconPath;
	private final Activity _activity;

	/**
	 * Create a new DropDownErector that can erect a drop down menu on a device's menu bar or action bar, and will use
	 * the passed in values for determining the drop-down's action bar icon (if any), which groupings should be checked
	 * or unchecked, and how to associate the data passed back through callback results.
	 *
	 * @param activity The hosting activity.
	 * @param callbackContext The Cordova CallbackContext object to receive drop-down item results.
	 * @param items A String array of menu item names to be shown in the drop down.
	 * @param buttonIndex The button index of this dialog, expected to be a zero-based index of which button was clicked.
	 * @param selectionIndex If -1, then no auto-checking of groupings will be performed. Otherwise a zero-based index
	 *                       to indicate which item in the list is to be checked.
	 * @param iconPath A path to the icon label for this control if using action bar with labels. If null then no icon
	 *                 will be shown.                      
	 */
	public DropDownErector( Activity activity, CallbackContext callbackContext, String[] items, int buttonIndex,
	                        int selectionIndex, String iconPath )
	{
		_activity = activity;
		_callbackContext = callbackContext;
		_items = items;
		_buttonIndex = buttonIndex;
		_selectedIndex = selectionIndex;
		_iconPath = iconPath;
	}

	@Override
	public void erect(Context context, Menu menu)
	{
		SubMenu subMenu;
		// A new ID is taken on every erect, including rebuilds after invalidateOptionsMenu, so IDs
		// keep growing and are never reused.
		int dropDownId = _dropDownIdIncrementer.incrementAndGet();
		// With no icon path, the submenu title is the selected item's name, or the first item's
		// name when the selection is -1.
		if ( _iconPath != null )
		{
			// Strip away the extension
			String resourceName = _iconPath;
			int extensionIndexPath = _iconPath.lastIndexOf('.');
			if (extensionIndexPath != -1) {
				resourceName = _iconPath.substring(0, extensionIndexPath);
			}
					
			// Check to see that it exists, otherwise don't show it
			int resourceId = context.getResources().getIdentifier(resourceName, "drawable", context.getApplicationInfo().packageName);
			// When an icon path is given but has no matching drawable, the whole drop-down is left
			// out. ButtonErector instead keeps its item without an icon.
			if ( resourceId == 0 )
			{
				Log.e("JDAMobility", "Could not find resourceId for icon, and consequently will not show dropdown: " + _iconPath);
				return;
			}

			// With an icon, the submenu has no title and is always shown in the action bar.
			subMenu = menu.addSubMenu(0, dropDownId, 0, null)
			               .setIcon(resourceId);

			// The submenu's own item is shown in the action bar; a lookup by ID could find an
			// earlier drop-down's entry, whose IDs are its indexes
			MenuItem menuItem = subMenu.getItem();
			MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		else
			subMenu = menu.addSubMenu(0, dropDownId, 0, (_selectedIndex == -1) ? _items[0] : _items[_selectedIndex]);

		// Items use group 1 and their array index as both ID and order, so a click reports the
		// zero-based position. For items {"A","B","C"}, clicking "C" sends index 2.
		int groupId = 1;
		for ( int i=0; i < _items.length; i++ )
		{
			subMenu.add(groupId, i, i, _items[i])
			       .setOnMenuItemClickListener(this)
			       .setChecked(i == _selectedIndex);
		}
		// Exclusive checking is enabled only when a selection is tracked. With -1 the items act as
		// plain actions.
		if ( _selectedIndex != -1 )
			subMenu.setGroupCheckable(groupId, true, true);
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem)
	{
		JSONObject results = new JSONObject();
		try
		{
			results.put("index", menuItem.getItemId());
			results.put("value", menuItem.getTitle());
			results.put("buttonIndex", _buttonIndex);

			// Send the plugin result.
			PluginResult result = new PluginResult( PluginResult.Status.OK, results );
			result.setKeepCallback(true);
			_callbackContext.sendPluginResult(result);
		}
		catch (JSONException e)
		{
			Log.e("JDAMobility", "Error building plugin result: " + e.getMessage());
		}

		// The new choice is remembered only when tracking is on, so the next erect checks it and
		// shows it as the title.
		if ( _selectedIndex != -1 )
			_selectedIndex = menuItem.getItemId();

		// Rebuilding the options menu runs erect again, which moves the check mark and updates the
		// title. The rebuild is posted to the UI thread.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				_activity.invalidateOptionsMenu();
			}
		});

		return true;
	}
}
