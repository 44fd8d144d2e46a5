/*
 * Displays a message in the unsupported-feature layout; the router uses it for URIs that no
 * registration matched.
 */
package com.welvatia.mobility.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvatia.mobility.R;

public class UnsupportedFragment extends Fragment {
	private String _msg;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.unsupported_feature, container, false);
        TextView label = (TextView) view.findViewById(R.id.label);
        // The message is read only here, so setMessage must run before the view is created for it
        // to show.
        label.setText(_msg);

        return view;
    }
	
	public void setMessage(String msg) {
		_msg = msg;
	}
}
