/*
 * Opens a mail app chooser pre-filled with recipients, subject, body and file attachments, and
 * reports back through callbacks once the chooser activity returns. A call comes in either from
 * JavaScript through execute, which unpacks the first JSON argument and wraps the CallbackContext
 * in two Runnables, or from native code through getInstance().sendMail. Both paths meet in
 * _sendMail, which builds the send intent, stores the success callback in a field and starts the
 * chooser for a result. onActivityResult later runs that stored callback, so a send must start
 * before a result can be reported.
 */
package com.welvatia.mobility.plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.welvatia.mobility.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Mailer plugin that opens a mail client chooser with the given
 * recipients, subject, message and attachments.
 */
public class Mailer extends CordovaPlugin {
    /**
     * Code used to identify the mailer intent.
     */
    private static final int MAILER_INTENT_CODE = 9001;

    /**
     * Set by pluginInitialize, so getInstance returns null until Cordova has initialized this
     * plugin; a later initialization replaces the earlier instance.
     */
    private static Mailer _sharedMailer;
    /**
     * Holds only the success callback of the latest send, because each _sendMail overwrites it; an
     * earlier request still waiting is never answered once a newer one starts.
     */
    private Runnable _mailCompletionCallback;

    public static Mailer getInstance() {
        return _sharedMailer;
    }

    /**
     * Native entry point with the same behaviour as a JavaScript call, except that the caller
     * supplies its own callbacks.
     */
    public void sendMail(final String [] recipients, final String subject, final String message, final boolean isHtmlMessage, List<JSONObject> attachmentPaths,
                         Runnable successCallback, Runnable errorCallback) throws JSONException {
        _sendMail(recipients,subject,message,isHtmlMessage,attachmentPaths,successCallback,errorCallback);
    }

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
        _sharedMailer = this;
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // The action name is never checked, so every call to this plugin opens the chooser. A
        // missing first object throws JSONException, while missing keys fall back to null, an
        // empty string or false.
        JSONObject firstArg = args.getJSONObject(0);
        JSONArray recipientAddresses = firstArg.optJSONArray("recipientAddresses");
        String subject = firstArg.optString("subject");
        String message = firstArg.optString("message");
        boolean isHtmlMessage = firstArg.optBoolean("isHTML");

        List<JSONObject> attachmentPathList = null;
        JSONArray attachmentPaths = firstArg.optJSONArray("attachments");

        final String [] recipients;

        // With no "recipientAddresses" array, the recipients become an empty array, which
        // _sendMail then leaves out of the intent.
        if (recipientAddresses != null) {
            recipients = new String[recipientAddresses.length()];
            for (int i = 0; i < recipientAddresses.length(); ++i) {
                recipients[i] = recipientAddresses.getString(i);
            }
        } else {
            recipients = new String[0];
        }

        // Always a list, possibly empty, so _sendMail gets no attachments rather than null when
        // "attachments" is absent.
        attachmentPathList = new ArrayList<JSONObject>();
        if (attachmentPaths != null) {
            for (int i = 0; i < attachmentPaths.length(); ++i) {
                attachmentPathList.add(attachmentPaths.getJSONObject(i));
            }
        }

        Runnable successCallback = new Runnable() {
            @Override
            public void run() {
                callbackContext.success();
            }
        };

        // Runs only when no activity can handle the chooser, so the JavaScript error callback
        // covers just that case.
        Runnable errorCallback = new Runnable() {
            @Override
            public void run() {
                callbackContext.error("An error occurred while sending Mail");
            }
        };

        // True is returned right away; the callback result arrives later, from onActivityResult or
        // from the catch block in _sendMail.
        _sendMail(recipients,subject,message,isHtmlMessage,attachmentPathList,successCallback,errorCallback);
        // Handled: the callback answers once the mail app returns.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Other request codes belong to other plugins or screens and fall through untouched after
        // the call to super.
        if (requestCode == MAILER_INTENT_CODE) {
            Log.v("Mailer","Got result for mailer");
            // Runs the success callback whatever resultCode holds, so a cancelled chooser reports
            // success as well.
            _mailCompletionCallback.run();
        }
    }

    /**
     * Sends mail to the list of recipients. If successful, invokes successCallback,
     * otherwise invokes errorCallback
     */
    private void _sendMail(
            String [] recipients,
            String subject,
            String message,
            boolean isHtmlMessage,
            List<JSONObject> attachmentPaths,
            Runnable successCallback,
            Runnable errorCallback) throws JSONException {
        Log.v("Mailer","Opening intent for mail");

        // ACTION_SEND_MULTIPLE is used so that EXTRA_STREAM can carry a list of Uris instead of a
        // single one.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

        // Each extra is added only when it has content; an empty subject or body leaves the field
        // blank in the mail app.
        if (recipients != null && recipients.length > 0) {
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
        }

        if (subject != null && !subject.isEmpty()) {
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }

        if (message != null && !message.isEmpty()) {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        }

        // text/html is set when the body is HTML; otherwise message/rfc822 is used.
        if (isHtmlMessage) {
            emailIntent.setType("text/html");
        } else {
            emailIntent.setType("message/rfc822");
        }

        if (attachmentPaths != null && !attachmentPaths.isEmpty()) {
            ArrayList<Uri> attachments = new ArrayList<Uri>();
            for (JSONObject attachment : attachmentPaths) {
                // Each attachment object needs a "filePath" key. getString throws JSONException
                // when it is missing, which leaves _sendMail before any chooser starts or any
                // callback runs.
                File file = new File(attachment.getString("filePath"));
                Uri uri = Uri.fromFile(file);
                attachments.add(uri);
            }

            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        }

        Activity activity = cordova.getActivity();
        try {
            String selectClientString = activity.getResources().getString(R.string.mailer_select_client);
            Intent emailChooserIntent = Intent.createChooser(emailIntent, selectClientString);
            // Stored before the activity starts so that onActivityResult can find it when the
            // chooser returns.
            _mailCompletionCallback = successCallback;
            cordova.startActivityForResult(this,emailChooserIntent,MAILER_INTENT_CODE);
        } catch (ActivityNotFoundException ex) {
            Log.w("Mailer","Error occurred while starting Mail activity");
            String noClientString = activity.getResources().getString(R.string.mailer_no_client);
            Toast.makeText(activity, noClientString, Toast.LENGTH_SHORT).show();
            errorCallback.run();
        }
    }
}
