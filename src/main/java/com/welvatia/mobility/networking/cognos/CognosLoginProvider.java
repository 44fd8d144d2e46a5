package com.welvatia.mobility.networking.cognos;

import android.net.Uri;

import com.welvatia.mobility.login.ILoginProvider;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;
import com.welvatia.mobility.networking.cps.CPSUrl;

/**
 * This class defines a cognos based login provider, i.e. a class which
 * performs the authentication function.
 *
 */
public class CognosLoginProvider implements ILoginProvider {

    @Override
    public void login(String username, String password, CPSCustomerRecord customerRecord, IRequestHandler handler){
        CPSUrl url;
        Uri serviceUri;

        url = customerRecord.getUrls().get(Cognos.COGNOS_KEY);
        serviceUri = Uri.parse(url.getUrl());
        Cognos.getAccount().login(username, password, serviceUri, handler);
    }

    /**
     * Logs a user out
     */
    @Override
    public void logout() {
        // Delegates to the shared account, which only clears cookies.
        Cognos.getAccount().logout();
    }

    /**
     * Used to determine whether a given customer record will be for a Cognos system
     *
     * @param customerRecord The customer record to look at.
     * @return True if this is a cognos CPS entry.
     */
    @Override
    public boolean isValidCustomerRecord(CPSCustomerRecord customerRecord) {
        // Matches on the url entry's name, case-sensitively.
        return customerRecord.getUrls().containsKey(Cognos.COGNOS_KEY);
    }
}
