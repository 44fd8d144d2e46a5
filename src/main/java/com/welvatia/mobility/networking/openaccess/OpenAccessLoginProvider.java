/*
 * Logs in to OpenAccess using the URL stored under the OpenAccess key of the customer record.
 * Logout is delegated to the shared account.
 */
package com.welvatia.mobility.networking.openaccess;

import android.net.Uri;

import com.welvatia.mobility.login.ILoginProvider;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;
import com.welvatia.mobility.networking.cps.CPSUrl;

public class OpenAccessLoginProvider implements ILoginProvider
{
    @Override
    public void login(String username, String pwd, CPSCustomerRecord customerRecord, IRequestHandler listener)
    {
        CPSUrl openAccessUrl = customerRecord.getUrls().get(OpenAccess.OPENACCESS_KEY);
        // Requires the record to hold the OpenAccess entry, which isValidCustomerRecord tests.
        Uri uri = Uri.parse(openAccessUrl.getUrl());
        OpenAccess.getAccount().login(username, pwd, uri, listener);
    }

    @Override
    public void logout()
    {
        OpenAccess.getAccount().logout();
    }

    @Override
    public boolean isValidCustomerRecord(CPSCustomerRecord customerRecord)
    {
        return customerRecord.getUrls().containsKey(OpenAccess.OPENACCESS_KEY);
    }
}
