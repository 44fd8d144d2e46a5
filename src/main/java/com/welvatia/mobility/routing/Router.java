/*
 * Maps URIs to fragments through one shared instance. Callers register a Fragment class with a
 * pattern. fragmentForUri tests the URI's scheme, host and path against the registrations, creates
 * the first match and copies the URI's query values into it, or returns an UnsupportedFragment on
 * a miss. The add, replace and load methods then place a fragment with a back-stacked
 * FragmentTransaction.
 */
package com.welvatia.mobility.routing;

import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.welvatia.mobility.R;
import com.welvatia.mobility.ui.fragments.UnsupportedFragment;
import com.welvatia.mobility.ui.fragments.WebViewFragment;
import com.welvatia.mobility.ui.fragments.resource.NavigationDrawerFragment;
import com.welvatia.mobility.ui.fragments.resource.ResourceFragment;
import com.welvatia.mobility.util.ReflectionUtils;

import java.util.ArrayList;
import java.util.List;

public class Router {
	/**
	 * String.matches needs the whole scheme to match, so only exactly "http" or "https" pass, and
	 * case-sensitively, unlike the registration patterns.
	 */
	private static final String WEB_URL_REGEX = "^(http|https)";
	private static final Router _instance = new Router();

	private final List<Registration> _registrations = new ArrayList<Registration>();

	public static Router getInstance() {
		return _instance;
	}

	public void register(Class<? extends Fragment> fragmentClass,
			String pattern) {
		// Inserting at index 0 makes the newest registration checked first, so a later pattern
		// overrides an earlier one that matches the same URL.
		_registrations.add(0, new Registration(pattern, fragmentClass));
	}

	public Fragment fragmentForUri(Uri uri, Context context) {
		Fragment fragment = null;
		// A null uri returns null, not the fallback fragment.
		if (uri != null) {
			String urlToMatch = String.format("%s://%s%s", uri.getScheme(),
					uri.getHost(), uri.getPath());
			for (int i = 0; i < _registrations.size(); i++) {
				Registration reg = _registrations.get(i);
				if (reg.isValidForUrl(urlToMatch)) {
					fragment = Fragment.instantiate(context, reg
							.getFragmentClass().getName());
					populateParamsInFragment(fragment, uri);
					return fragment;
				}
			}

			String msg = String.format("Router lookup miss: uri %s",
					urlToMatch);
			Log.e("[Router]", msg);
			fragment = new UnsupportedFragment();
			((UnsupportedFragment) fragment).setMessage(msg);
		}
		return fragment;
	}

	public void addResourceFragment(FragmentManager fragmentManager,
									int containerId, Fragment fragment, String tag, boolean allowStateLoss) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(containerId, fragment, tag);

		ft.addToBackStack(null);
		if(allowStateLoss) {
			ft.commitAllowingStateLoss();
		} else {
			ft.commit();
		}
	}

	public void addResourceFragment(FragmentManager fragmentManager,
			int containerId, Fragment fragment, String tag) {
		// This overload commits allowing state loss, so it can run after the activity has saved
		// its state.
		addResourceFragment(fragmentManager, containerId, fragment, tag, true);
	}

	public void replaceResourceFragment(FragmentManager fragmentManager,
			int containerId, Fragment fragment, String tag) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.replace(containerId, fragment, tag);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
	}

	public void loadResourceFragment(Uri uri, FragmentActivity activity,
			String title) {
		Fragment fragment = fragmentForUri(uri, activity);
		FragmentManager fm = activity.getSupportFragmentManager();
		NavigationDrawerFragment navDrawFrag = (NavigationDrawerFragment) fm
				.findFragmentByTag(NavigationDrawerFragment.TAG);
		if (navDrawFrag != null) {
			navDrawFrag.updateTabStack(fragment, title, uri);
		}
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.main, fragment, uri.toString());
		// The URI text is both the tag and the back-stack name; commit() here throws if called
		// after the activity saved its state.
		ft.addToBackStack(uri.toString());
		ft.commit();
	}

	private void populateParamsInFragment(Fragment fragment, Uri uri) {
		if (uri.getScheme().matches(WEB_URL_REGEX)
				&& fragment instanceof WebViewFragment) {
			((WebViewFragment) fragment).setUrl(uri.toString());
		} else {
			boolean isResourceFrag = fragment instanceof ResourceFragment;
			// Each distinct name is handled once, with its first decoded value. On a
			// ResourceFragment, url and title go to setters; other names go to
			// ReflectionUtils.setField, and a failure there is logged and the loop goes on.
			for (String queryParamName : uri.getQueryParameterNames()) {
				String queryParamValue = uri.getQueryParameter(queryParamName);
				if (isResourceFrag && queryParamName.equals("url")) {
					((ResourceFragment) fragment).setUrl(Uri.parse(queryParamValue));
				} else if (isResourceFrag && queryParamName.equals("title")) {
					((ResourceFragment) fragment).setTitle(queryParamValue);
				} else {
					try {
						ReflectionUtils.setField(fragment, queryParamName,
								queryParamValue);
					} catch (Exception ex) {
						Log.e("[Router]", String.format(
								"Error setting property: %s to value: %s",
								queryParamName, queryParamValue), ex);
					}
				}

			}

		}
	}
}
