/*
 * Routes ILoginProvider calls to the shared RefsAccount, passing the customer identifier along
 * with the credentials. It accepts any customer record whose URL map has the refs key.
 */
package com.welvatia.mobility.networking.refs;

import com.welvatia.mobility.login.ILoginProvider;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;
import com.welvatia.mobility.networking.cps.CPSUrl;

import java.util.Map;

public class RefsLoginProvider implements ILoginProvider {

    @Override
    public void login(String username, String pwd, CPSCustomerRecord customerRecord, IRequestHandler handler) {
        Refs.getAccount().login(username, pwd, customerRecord.getCustomerIdentifier(), handler);
    }

    @Override
    public void logout() {
        Refs.getAccount().logout();
    }

    @Override
    public boolean isValidCustomerRecord(CPSCustomerRecord customerRecord) {
        Map<String,CPSUrl> urlMap = customerRecord.getUrls();
        return urlMap.containsKey(Refs.REFS_KEY);
    }
}
