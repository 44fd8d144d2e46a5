package com.welvatia.mobility.menu;

import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Provides implementation for erecting an action bar label.
 */
public class LabelErector implements MenuErector
{
	/**
	 *  The button's title.
	 */
	private final String _title;
	/**
	 * Defines how this button is to be shown in the action bar.
	 */
	private final int _showAsAction;

	/**
	 * Create a new LabelErector to erect a label on the action bar.
	 * @param title The text to be shown in the label.
	 * @param showAsAction Indicates how this button should be shown.
	 */
	public LabelErector(String title, int showAsAction)
	{
		_title = title;
		_showAsAction = showAsAction;
	}

	@Override
	public void erect(Context context, Menu menu)
	{
		// The label is disabled so it shows text but cannot be clicked. No listener is attached,
		// so it never sends a callback.
		MenuItem item = menu.add(_title);
		item.setEnabled(false);
		MenuItemCompat.setShowAsAction(item, _showAsAction);
	}
}
