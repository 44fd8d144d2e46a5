/*
 * Extends the action bar drawer toggle to swap the action bar title. Opening the drawer saves the
 * current title into the drawer fragment and shows the activity title captured at construction;
 * closing puts the saved title back. Both events invalidate the options menu so the activity can
 * refresh its items. Opening also records in shared preferences that the user has opened the
 * drawer, and hides the soft keyboard.
 */
package com.welvatia.mobility.ui.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.ui.fragments.resource.NavigationDrawerFragment;

public class NavigationDrawerToggle extends ActionBarDrawerToggle {
	private static final String HAS_USER_OPENED_NAV_DRAWER = "hasUserOpenedNavDrawer";

	private final NavigationDrawerFragment navigationDrawerFragment;
	private final FragmentActivity act;
	private final ActionBar supportActionBar;
	private final String appName;

	public NavigationDrawerToggle(NavigationDrawerFragment navigationDrawerFragment, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(navigationDrawerFragment.getActivity(), drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
		this.navigationDrawerFragment = navigationDrawerFragment;
		this.act = navigationDrawerFragment.getActivity();
		this.supportActionBar = ((ActionBarActivity) act).getSupportActionBar();
		// Read once, so a later change to the activity title doesn't show while the drawer is
		// open.
		this.appName = (String) act.getTitle();
	}

	@Override
	public synchronized void onDrawerClosed(View view) {
		super.onDrawerClosed(view);
		supportActionBar.setTitle(navigationDrawerFragment.getActionBarTitle());
		act.invalidateOptionsMenu();
	}

	@Override
	public synchronized void onDrawerOpened(View drawerView) {
		super.onDrawerOpened(drawerView);
		// A null title is not saved, so the fragment keeps the title it stored before.
		if (supportActionBar.getTitle() != null) {
			navigationDrawerFragment.setActionBarTitle(supportActionBar.getTitle().toString());
		}
		supportActionBar.setTitle(appName);
		act.invalidateOptionsMenu();

		if(!hasUserOpenedNavigationDrawer()) {
			SharedPreferences.Editor editor = MainApplication.getInstance().getPreferences().edit();
			editor.putBoolean(HAS_USER_OPENED_NAV_DRAWER, true);
			// apply() writes asynchronously; the flag is written only the first time.
			editor.apply();
		}

		InputMethodManager inputMethodManager = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focusedView = act.getCurrentFocus();
		if (focusedView != null) {
			inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
	}

	private boolean hasUserOpenedNavigationDrawer() {
		// Defaults to false, so a missing preference means the drawer has not been opened.
		return MainApplication.getInstance().getPreferences().getBoolean(HAS_USER_OPENED_NAV_DRAWER, false);
	}
}
