/*
 * Shows a dialog that offers to call or text a phone number sent from JavaScript, with button
 * labels supplied by the caller. execute checks the argument object and hands the work to
 * Cordova's thread pool, which posts the dialog building to the UI thread. The callback succeeds
 * as soon as that is queued, before the user picks anything. For any unknown action, the callback
 * gets the caller's errorMessage as its error. Each button opens an ACTION_VIEW intent with a tel:
 * or sms: URI and closes the dialog.
 */
package com.welvatia.mobility.plugin;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelSms extends CordovaPlugin {

    /**
     * Keys read from the argument object passed as the first element of args.
     */
    public static final String TEL_BUTTON_TEXT = "telButtonText";
    public static final String SMS_BUTTON_TEXT= "smsButtonText";
    public static final String PHONE_NUMBER = "phoneNumber";
    public static final String ERROR_MESSAGE = "errorMessage";
    private static final String PROMPT_ACTION = "promptForTelSms";

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {

        boolean result = false;
        // The first argument must be a JSON object: a missing element makes get throw
        // JSONException, and a different type fails the cast.
        final JSONObject passedArguments = (JSONObject) args.get(0);
        if(PROMPT_ACTION.equals(action)){
            // The prompt needs the number and both button texts; a missing one throws here, so the
            // caller gets an error instead of a prompt without buttons.
            passedArguments.getString(PHONE_NUMBER);
            passedArguments.getString(TEL_BUTTON_TEXT);
            passedArguments.getString(SMS_BUTTON_TEXT);
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    promptForTelSms(passedArguments);
                    // Success means only that the prompt was posted; which button the user presses
                    // is never reported.
                    callbackContext.success();
                }
            });
            // Only the prompt action returns true; an unknown action returns false after the error
            // callback.
            result = true;
        }
        else{
            //if the action is not recognized, the callback gets the passed error message.
            callbackContext.error(passedArguments.getString(ERROR_MESSAGE));
        }

        return result;
    }

    private void promptForTelSms(final JSONObject passedArguments) {
        // Called from a pool thread, so building and showing the dialog are posted to the UI
        // thread.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog alertDialog = buildAlertDialog(passedArguments);
                alertDialog.show();
            }
        });
    }

    private AlertDialog buildAlertDialog(final JSONObject passedArguments) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(cordova.getActivity());
        // The dialog is created before its content exists; the layout is set directly on the
        // dialog further down.
        final AlertDialog alertDialog = alertDialogBuilder.create();

        LinearLayout linearLayout = new LinearLayout(cordova.getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        // Tapping the layout outside the two buttons closes the dialog.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        Button tel = null;
        Button sms = null;

        try {
            tel = initTelButton(passedArguments, alertDialog);
        sms = initSmsButton(passedArguments, alertDialog);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The vertical layout puts the SMS button above the call button, with a divider between
        // them.
        linearLayout.addView(sms);
        linearLayout.addView(tel);

        alertDialog.setView(linearLayout);
        alertDialogBuilder.setCancelable(true);
        alertDialog.setCancelable(true);
        // Back presses and taps outside the dialog dismiss it as well.
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }

    private Button initSmsButton(JSONObject passedArguments, final AlertDialog alertDialog) throws JSONException {
        final String phoneNumber= passedArguments.getString(PHONE_NUMBER);
        final String smsButtonText = passedArguments.getString(SMS_BUTTON_TEXT);
        Button sms = new Button(cordova.getActivity());
        sms.setText(smsButtonText);
        sms.setBackgroundColor(Color.TRANSPARENT);
        sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An sms: URI with the number opens a messaging app addressed to it, and then the
                // dialog is dismissed.
                cordova.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber)));
                alertDialog.dismiss();
            }
        });
        return sms;
    }

    private Button initTelButton(JSONObject passedArguments, final AlertDialog alertDialog) throws JSONException {
        final String phoneNumber = passedArguments.getString(PHONE_NUMBER);
        final String telButtonText = passedArguments.getString(TEL_BUTTON_TEXT);
        Button tel = new Button(cordova.getActivity());
        tel.setText(telButtonText);
        tel.setBackgroundColor(Color.TRANSPARENT);
        tel.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                // A tel: URI with ACTION_VIEW opens the dialer with the number filled in rather
                // than placing the call, and then the dialog is dismissed.
                cordova.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phoneNumber)));
                alertDialog.dismiss();
            }
        });
        return tel;
    }
}
