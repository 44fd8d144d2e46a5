/*
 * Captures the app's visible content view as a bitmap, saves it as a PNG file and passes it to
 * Mailer as an attachment, with recipients, subject and body taken from an optional mail config
 * object in the first argument. One action mails the screenshot at once. The other first opens
 * AnnotationActivity with the PNG bytes and mails the edited image that comes back. Between
 * launching that activity and onActivityResult, the callback and config wait in two fields, so
 * they always belong to the most recent annotate request. Both actions run on the UI thread, where
 * the view hierarchy is read.
 */
package com.welvatia.mobility.plugin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.welvatia.mobility.util.Iso8601DateFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScreenSharer extends CordovaPlugin {

    /**
     * Callback of the latest annotate request, kept until onActivityResult; a second annotate call
     * made before the result arrives replaces it.
     */
    private CallbackContext _storedCallbackContext;
    /**
     * Mail config of the latest annotate request, used together with the stored callback once the
     * annotated image returns.
     */
    private JSONObject _storedMailConfig;

    /**
     * Request code given to startActivityForResult and checked in onActivityResult, so only
     * results of the annotation activity are handled here.
     */
    public static int ANNOTATION_ACTIVITY_CODE = 9002;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // True tells Cordova the action is handled; the callback is answered later from the
        // UI-thread runnable. Any other action name returns false.
        boolean result = false;
        if(action.equals("screenshotAndSend")) {
            result = true;
            cordova.getActivity().runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    _screenshotAndSend(args, callbackContext);
                }
            });
        } else if(action.equals("screenshotAnnotateAndSend")) {
            result = true;
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _screenshotAnnotateAndSend(args,callbackContext);
                }
            });
        }
        return result;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only annotation results are handled, and a null intent sends nothing.
        if(requestCode == ANNOTATION_ACTIVITY_CODE ) {
            if (intent != null) {
                // The annotated image comes back as encoded bytes under "annotatedScreenshot" and
                // is decoded into a Bitmap before taking the same send path as the direct action.
                byte[] byteArray = intent.getByteArrayExtra("annotatedScreenshot");
                Bitmap annotatedImage = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                _sendEmailWithConfigScreenshotAndCallbackId(_storedMailConfig, annotatedImage, _storedCallbackContext);
            }
        }
    }

    private void _screenshotAndSend(JSONArray args, CallbackContext callbackContext) {
        // A missing or non-object first argument gives an empty config, so every mail field falls
        // back to its opt default.
        JSONObject mailConfig = _parseOptionalMailConfig(args);

        Bitmap screenshot = _takeScreenshot();
        _sendEmailWithConfigScreenshotAndCallbackId(mailConfig, screenshot, callbackContext);
    }

    private void _screenshotAnnotateAndSend(JSONArray args, CallbackContext callbackContext) {
        Bitmap screenshot = _takeScreenshot();
        _storedCallbackContext = callbackContext;
        _storedMailConfig = _parseOptionalMailConfig(args);
        Intent intent = new Intent(cordova.getActivity(), AnnotationActivity.class);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100 for this format.
        screenshot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        intent.putExtra("screenshot", byteArray);
        cordova.startActivityForResult(this, intent, ANNOTATION_ACTIVITY_CODE);
    }

    private Bitmap _takeScreenshot() {
        View screenshotRootView = cordova.getActivity().findViewById(android.R.id.content);
        // Enabling the drawing cache renders the view into a bitmap; createBitmap takes the
        // screenshot from that cache before it is switched off again.
        screenshotRootView.setDrawingCacheEnabled(true);
        Bitmap screenshot = Bitmap.createBitmap(screenshotRootView.getDrawingCache());
        screenshotRootView.setDrawingCacheEnabled(false);
        return screenshot;
    }

    private void _sendEmailWithConfigScreenshotAndCallbackId(JSONObject mailConfig, Bitmap screenshot, final CallbackContext callbackContext) {

        try {
            // The opt getters return null, "" or false for missing keys, so a config of {} sends
            // to no recipients with an empty subject and a plain-text empty body.
            JSONArray recipientAddresses = mailConfig.optJSONArray("recipientAddresses");
            String subject = mailConfig.optString("subject");
            String message = mailConfig.optString("message");
            boolean isHTML = mailConfig.optBoolean("isHTML");
            JSONArray attachmentsArray = mailConfig.optJSONArray("attachments");
            List<JSONObject> attachments = new ArrayList<>();
            String[] recipients;
            if (recipientAddresses != null) {
                recipients = new String[recipientAddresses.length()];
                for (int i = 0; i < recipientAddresses.length(); i++) {
                    // getString and getJSONObject throw JSONException for entries they cannot
                    // return, which leads to the "Invalid JSON in MailConfig" error below.
                    recipients[i] = recipientAddresses.getString(i);
                }
            } else {
                recipients = new String[] {};
            }
            if (attachmentsArray != null) {
                for(int i = 0; i < attachmentsArray.length(); i++) {
                    attachments.add(attachmentsArray.getJSONObject(i));
                }
            }
            // The screenshot goes after the caller's attachments, so two configured attachments
            // become three in the mail.
            attachments.add(_getScreenshotAttachment(screenshot));

            // Mailer receives runnables rather than the callback and decides which one to run once
            // sending finishes.
            Runnable onSuccess = new Runnable() {
                @Override
                public void run() {
                    callbackContext.success();
                }
            };
            Runnable onFailure = new Runnable() {
                @Override
                public void run() {
                    callbackContext.error("An error occurred while sending Mail");
                }
            };

            Mailer.getInstance().sendMail(recipients, subject, message, isHTML, attachments, onSuccess, onFailure);

        } catch (JSONException e) {
            callbackContext.error("Invalid JSON in MailConfig");
        }
    }

    private JSONObject _getScreenshotAttachment(Bitmap screenshot) throws JSONException {
        // The file goes under a "screenshots" folder in the public Pictures directory; mkdir
        // returns false when the folder already exists, and that result is ignored.
        File screenshotDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "screenshots");
        Log.v("ScreenSharer", "Saving Screenshot to: " + screenshotDir);
        screenshotDir.mkdir();
        String nowString = Iso8601DateFormat.iso8601StringFromDate(new Date());
        // The current time in ISO 8601 form gives each screenshot a name of the form
        // "screenshot-<time>.png".
        String filename = String.format("screenshot-%s.png", nowString);
        File screenshotFile = new File(screenshotDir, filename);

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(screenshotFile);
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (FileNotFoundException e) {
            Log.e("ScreenSharer", "Failed to write screenshot to disk.", e);
        } finally {
            if(fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.wtf("ScreenSharer", "Failed to close the screenshot writing stream.", e);
                }
            }
        }

        // Describes the saved file for Mailer by display name, absolute path and MIME type.
        JSONObject attachment = new JSONObject();
        attachment.put("displayName", filename);
        attachment.put("filePath", screenshotFile.getAbsolutePath());
        attachment.put("mimeType", "image/png");
        return attachment;
    }

    private JSONObject _parseOptionalMailConfig(JSONArray args) {
        JSONObject mailConfig = args.optJSONObject(0);
        if (mailConfig == null) {
            mailConfig = new JSONObject();
        }
        return mailConfig;
    }
}
