/*
 * Shows a long-duration toast from either a literal string or a string resource id, handing both
 * straight to Toast.makeText and showing it at once.
 */
package com.welvatia.mobility.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static void makeText(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void makeText(Context context, int messageResource){
        Toast.makeText(context, messageResource, Toast.LENGTH_LONG).show();
    }
}
