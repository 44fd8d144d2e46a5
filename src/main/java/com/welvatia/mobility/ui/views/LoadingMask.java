/*
 * Wraps a ProgressDialog as a modal loading indicator. The constructor builds it once for a
 * context, showLoadingMask sets the localized loading message and shows it, and hideLoadingMask
 * dismisses it.
 */
package com.welvatia.mobility.ui.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;

import com.welvatia.mobility.R;

public class LoadingMask {

    private ProgressDialog progressDialog;

    public LoadingMask(Context context) {
        progressDialog = new ProgressDialog(context);
        // With both flags off, neither the back key nor a touch outside closes the dialog, so it
        // stays up until hideLoadingMask dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    public void showLoadingMask() {
        // The message is read from the dialog's own context each time it is shown.
        Resources resources = progressDialog.getContext().getResources();
        String loadingMessage = resources.getString(R.string.mf_network_Loading);
        progressDialog.setMessage(loadingMessage);
        progressDialog.show();
    }

    public void hideLoadingMask() {
        progressDialog.dismiss();
    }
}
