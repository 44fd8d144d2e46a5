/*
 * Shows a loading mask while the app code is brought up to date off the main thread, then opens
 * ApplicationActivity. A background AsyncTask runs AppCodeManager with the default zip handler and
 * reports only whether the result was an unrecoverable failure. On the main thread the mask is
 * hidden, and ApplicationActivity is either started with the has-app-code flag set to true, or a
 * non-cancelable dialog is shown whose Ok button starts it with the flag false.
 */
package com.welvatia.mobility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.welvatia.mobility.io.DefaultZipHandler;
import com.welvatia.mobility.ui.views.LoadingMask;

public class AppUpdateActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LoadingMask loadingMask = new LoadingMask(this);

        loadingMask.showLoadingMask();

        final Activity activity = this;
        final AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(final Void... params) {
                // The activity serves as the Context, from which the manager takes the files
                // directory for unzipping.
                final AppCodeManager appCodeManager = new AppCodeManager(activity, new DefaultZipHandler());
                final AppCodeManager.AppUpdateResult result = appCodeManager.updateAppCode();
                // UPDATED, ALREADY_UP_TO_DATE and RECOVERABLE_FAILURE all count as having usable
                // code.
                boolean unrecoverableFailure = (result == AppCodeManager.AppUpdateResult.UNRECOVERABLE_FAILURE);
                return unrecoverableFailure;
            }

            @Override
            protected void onPostExecute(final Boolean unrecoverableFailure) {
                loadingMask.hideLoadingMask();

                if (unrecoverableFailure) {
                    _showFailureMessage();
                } else {
                    _startApplicationActivity(true);
                }
            }
        };

        asyncTask.execute();
    }

    private void _showFailureMessage() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Failed to update application. Please try again, or contact your system administrator.");
        // Not cancelable, so Ok is the only way on, and the activity is still launched, without
        // app code.
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                _startApplicationActivity(false);
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void _startApplicationActivity(final boolean hasAppCode) {
        final Intent intent = new Intent(this, ApplicationActivity.class);
        // ApplicationActivity reads this flag and loads the web view only when it is true.
        intent.putExtra(ApplicationActivity.HAS_APP_CODE_EXTRA_NAME, Boolean.valueOf(hasAppCode));
        this.startActivity(intent);

        // Finishing keeps this screen off the back stack, so Back does not return to it.
        this.finish();
    }
}
