/*
 * Gathers the dialogs and screen checks that activities share. The 401 path carries shared state:
 * every caller's retry runnables are handed to MainApplication, but a SessionTimeoutDialogFragment
 * is shown only when no session-timeout sign-in is marked active, so requests that fail together
 * wait behind one dialog. The other helpers build one-off alerts, draw a PictureDrawable into a
 * bitmap-backed drawable and tell tablets from phones by screen size.
 */
package com.welvatia.mobility.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.support.v4.app.FragmentActivity;

import com.welvatia.mobility.R;
import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.ui.fragments.SessionTimeoutDialogFragment;

import java.util.LinkedList;
import java.util.Queue;

public class ViewUtils {

    /**
     * Queues the request to run again once the user has signed in anew, and asks for the
     * password unless the sign-in dialog is already up.
     */
    public static void create401ErrorDialog(FragmentActivity activity, Runnable onLoginSucceeded) {
        // The single retry is wrapped in a queue so both overloads follow the same path.
        Queue<Runnable> runnables = new LinkedList<Runnable>();
        runnables.add(onLoginSucceeded);
        create401ErrorDialog(activity, runnables);
    }

    public static void create401ErrorDialog(FragmentActivity activity, Queue<Runnable> onLoginSucceeded) {
        // Runnables are queued before the active check, so a request that fails while the dialog
        // is already up still joins the queue.
        MainApplication.addSessionTimeoutLoginRunnables(onLoginSucceeded);

        if (!MainApplication.isSessionTimeoutActive()) {
            // The flag is set before the dialog is shown, so later calls, while it stays set, only
            // queue their runnables.
            MainApplication.setSessionTimeoutActive();
            new SessionTimeoutDialogFragment().show(activity.getSupportFragmentManager(),
                    SessionTimeoutDialogFragment.SESSION_TIMEOUT_FRAGMENT_TAG);
        }
    }

    public static void createErrorDialog(String message, Activity activity) {
        createErrorDialog(message, activity, null);
    }

    /**
     * onDismiss, when given, runs once the dialog has gone, however it was closed.
     */
    public static void createErrorDialog(String message, Activity activity, final Runnable onDismiss) {
        // The OK button needs no click listener: it dismisses the dialog anyway, and that fires
        // the dismiss listener set below.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        if (onDismiss != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    onDismiss.run();
                }
            });
        }
        dialog.show();
    }

    /**
     * Draws the picture into a bitmap of its own size, so it scales like any other image.
     */
    public static Drawable createBitmapDrawable(Resources resources, PictureDrawable pictureDrawable) {
        // ARGB_8888 costs four bytes a pixel, so a 200 by 100 picture takes 80,000 bytes.
        Bitmap bitmap = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(),
                pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawPicture(pictureDrawable.getPicture());
        return new BitmapDrawable(resources, bitmap);
    }

    public static boolean isTabletScreen(Context context) {
        // The mask keeps only the size bits of screenLayout and drops the other flags stored
        // alongside them.
        int screenSize = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants rise from small through normal and large to xlarge, so both large and
        // xlarge count as a tablet.
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * onContinue runs only when the user chooses to go on.
     */
    public static void showLeavingDemoModeWarningDialog(Activity activity, final Runnable onContinue) {
        // Cancel has no listener and only closes the dialog, and a back press does the same, so
        // onContinue never runs on either path.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.mf_demo_LeavingDemoModeWarning)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onContinue.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
