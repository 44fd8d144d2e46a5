/*
 * Builds the settings screen in code rather than from a layout resource: a vertical LinearLayout
 * holding a title line and, below it, the version name that MainApplication reports.
 */
package com.welvatia.mobility.ui.fragments.resource;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;

/**
 * The screen behind x://settings: its title and the app's version.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view is created from the inflater's context and none is attached to container.
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(inflater.getContext());
        title.setText(R.string.mf_settings_Settings);
        layout.addView(title);
        TextView version = new TextView(inflater.getContext());
        version.setText(MainApplication.getApplicationVersionName());
        layout.addView(version);
        // The layout is returned unattached, and the fragment manager adds it to container itself.
        return layout;
    }
}
