/*
 * Contract for objects that add their own entries to a given menu.
 */
package com.welvatia.mobility.menu;

import android.content.Context;
import android.view.Menu;

public interface MenuErector
{
	public void erect(Context context, Menu menu);
}
