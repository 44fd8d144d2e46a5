/*
 * Pairs a case-insensitive regular expression, compiled once, with a Fragment class, so a router
 * can test URL strings against it to pick the fragment type.
 */
package com.welvatia.mobility.routing;

import android.support.v4.app.Fragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Registration {
	private final Pattern _pattern;
	private final Class<? extends Fragment> _fragmentClass;

	public Registration(String pattern, Class<? extends Fragment> fragmentClass) {
		this._pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
		this._fragmentClass = fragmentClass;
	}

	public boolean isValidForUrl(String url) {
		Matcher matcher = _pattern.matcher(url);
		// find() accepts a match anywhere in the string, so an unanchored pattern also matches
		// longer URLs.
		return matcher.find();
	}

    public Class<? extends Fragment> getFragmentClass() {
        return _fragmentClass;
    }
}
