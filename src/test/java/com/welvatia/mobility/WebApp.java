package com.welvatia.mobility;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.ExposedJsApi;

/**
 * Calls the plugins as the page's cordova.js does: it sets the bridge up through the prompt, sends
 * each call through the JavaScript interface Cordova adds to the shared WebView, and reads the
 * answers from the queue that cordova.js polls.
 */
final class WebApp {

    private final WebView webView;
    private final ExposedJsApi bridge;
    private final int secret;
    private final Map<String, List<String>> answers = new HashMap<>();
    private int calls;

    WebApp() {
        webView = (WebView) MobileToolsApplication.getSharedCordovaWebView().getView();
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/", "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
    }

    /** Starts a call on the bridge's own thread, as the WebView's JavaScript does; returns its callback id. */
    String send(String service, String action, String arguments) throws Exception {
        String callbackId = service + (++calls);
        String[] queued = new String[1];
        Exception[] thrown = new Exception[1];
        Thread javaBridge = new Thread(() -> {
            try {
                queued[0] = bridge.exec(secret, service, action, callbackId, arguments);
            } catch (Exception e) {
                thrown[0] = e;
            }
        }, "JavaBridge");
        javaBridge.start();
        javaBridge.join();
        if (thrown[0] != null) {
            throw thrown[0];
        }
        read(queued[0]);
        return callbackId;
    }

    /** The next answer to the call: "S" or "F", the status, a space and the payload, such as "S1 sOK". */
    String answer(String callbackId) throws Exception {
        AppDriver.waitFor("an answer to " + callbackId, () -> {
            try {
                read(bridge.retrieveJsMessages(secret, false));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return answers.containsKey(callbackId) && !answers.get(callbackId).isEmpty();
        });
        return answers.get(callbackId).remove(0);
    }

    boolean answered(String callbackId) throws Exception {
        read(bridge.retrieveJsMessages(secret, false));
        return answers.containsKey(callbackId) && !answers.get(callbackId).isEmpty();
    }

    /** Calls and waits for the answer. */
    String call(String service, String action, String arguments) throws Exception {
        return answer(send(service, action, arguments));
    }

    /** Each message is its length, a space and the message; plugin results read "S01 id payload". */
    private void read(String encoded) {
        while (encoded != null && !encoded.isEmpty() && !encoded.startsWith("*")) {
            int space = encoded.indexOf(' ');
            int length = Integer.parseInt(encoded.substring(0, space));
            String message = encoded.substring(space + 1, space + 1 + length);
            encoded = encoded.substring(space + 1 + length);
            if (message.startsWith("S") || message.startsWith("F")) {
                String[] parts = message.split(" ", 3);
                answers.computeIfAbsent(parts[1], id -> new ArrayList<>())
                        .add(message.charAt(0) + parts[0].substring(2) + " " + parts[2]);
            }
        }
    }
}
