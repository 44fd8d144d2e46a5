/*
 * Plain holder for one tab's URL string, its title and, once created, its fragment.
 */
package com.welvatia.mobility.ui.models;

import android.support.v4.app.Fragment;

public class TabData {

    public String mUrl;
    public String mTitle;
    public Fragment mFragment = null;

    public TabData(String url, String title) {
        mUrl = url;
        mTitle = title;
    }
}
