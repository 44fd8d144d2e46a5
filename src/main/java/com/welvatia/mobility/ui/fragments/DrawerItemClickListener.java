/*
 * Handles taps in the navigation drawer list. Tapping the selected item just closes the drawer;
 * tapping another selects it, picks a fragment and swaps it into the main container. The fragment
 * comes from the tab's saved stack when a restore is pending or the stack's top URL equals the
 * drawer's current URI, and from the router otherwise. A fragment already tagged with the URL wins
 * over both. The chosen fragment is then recorded as the tab's stack and the soft keyboard is
 * hidden.
 */
package com.welvatia.mobility.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.welvatia.mobility.R;
import com.welvatia.mobility.routing.Router;
import com.welvatia.mobility.ui.fragments.resource.NavigationDrawerFragment;
import com.welvatia.mobility.ui.models.TabData;
import com.welvatia.mobility.ui.models.navigation.NavigationItem;

import java.util.Stack;

public class DrawerItemClickListener implements AdapterView.OnItemClickListener {

	private final NavigationDrawerFragment navFrag;
	private FragmentManager fragMgr;

	public DrawerItemClickListener(NavigationDrawerFragment navFrag) {
		this.navFrag = navFrag;
		// Taken once here, so later transactions use the manager the drawer fragment had at
		// construction.
		this.fragMgr = navFrag.getFragmentManager();
	}

	@Override
	public synchronized void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (navFrag.getSelectedNavItemIndex() == position) {
			navFrag.getDrawerLayout().closeDrawer(Gravity.LEFT);
		} else {
			navFrag.updateSelectedNavItemIndex(position);
			Stack<TabData> fragStack = navFrag.getTabsStacks().get(navFrag.getSelectedNavItemIndex());
			Fragment frag;
			if (navFrag.isRestorePreviousViewInTab()) {
				frag = fragStack.peek().mFragment;
				// The restore flag is one-shot: it is cleared after use, so the next tap goes
				// through the URL check.
				navFrag.setRestorePreviousViewInTab(false);
			}
			else if(fragStack != null && navFrag.get_uri().toString().equals(fragStack.peek().mUrl)) {
				frag = fragStack.peek().mFragment;
			}
			else {
				frag = Router.getInstance().fragmentForUri(navFrag.get_uri(), navFrag.getActivity());
			}
			Fragment existingFragment = fragMgr.findFragmentByTag(navFrag.get_url());
			if (null == existingFragment) {
				Router.getInstance().replaceResourceFragment(fragMgr, R.id.main, frag, navFrag.get_url());
			} else {
				Router.getInstance().replaceResourceFragment(fragMgr, R.id.main, existingFragment, navFrag.get_url());
			}
			// The fragment recorded here is frag even when an existing tagged fragment was the one
			// shown.
			trackSelectedNavItem(navFrag.get_url(), navFrag.getNavItem(), frag);

			// hide keyboard
			Activity act = navFrag.getActivity();
			View focusedView = act.getCurrentFocus();
			if(focusedView != null) {
				InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
				// HIDE_NOT_ALWAYS leaves a keyboard that was forced open.
				imm.hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	private void trackSelectedNavItem(String url, NavigationItem navItem, Fragment frag) {
		TabData tabData = new TabData(url, navItem.getTitle());
		tabData.mFragment = frag;

		Stack<TabData> tabStack = new Stack<TabData>();
		tabStack.push(tabData);
		// Each item's stack stays at the item's index; a fragment already on top keeps its stack.
		if (navFrag.getTabsStacks().get(navFrag.getSelectedNavItemIndex()).peek().mFragment != frag) {
			navFrag.getTabsStacks().set(navFrag.getSelectedNavItemIndex(), tabStack);
		}
	}
}
