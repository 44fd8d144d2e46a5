package com.welvatia.mobility.ui.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.welvatia.mobility.R;

/**
 * The loading mask shown while the session-timeout dialog signs in again. MainApplication
 * dismisses it by its tag when the sign-in ends.
 */
public class SessionTimeoutLoginLoadingMaskFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.mf_network_Loading));
        progressDialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        return progressDialog;
    }
}
