/*
 * Provides the lazily created RefsAccount and builds RefsHttpClient instances whose base URI is
 * the refs URL in the current user's customer record.
 */
package com.welvatia.mobility.networking.refs;

import android.net.Uri;

import com.welvatia.mobility.application.MainApplication;

public class Refs {
    public static String REFS_KEY = "refs";
    private static RefsAccount account = null;

    public static RefsAccount getAccount() {
        if (account == null) {
            account = new RefsAccount();
        }
        return account;
    }

    public static RefsHttpClient getJsonClient() {
        // Reads the record at call time, so the user account must already hold a customer record
        // with a refs entry; each call returns a new client.
        Uri uri = Uri.parse(MainApplication.getInstance().getUserAccount().getCustomerRecord().getUrls().get(REFS_KEY).getUrl());
        RefsHttpClient jsonClient = new RefsHttpClient(uri);
        return jsonClient;
    }

    public static RefsHttpClient getFormClient() {
        // Builds its client the same way as getJsonClient; login uses it for the form post.
        Uri uri = Uri.parse(MainApplication.getInstance().getUserAccount().getCustomerRecord().getUrls().get(REFS_KEY).getUrl());
        RefsHttpClient formClient = new RefsHttpClient(uri);
        return formClient;
    }
}
