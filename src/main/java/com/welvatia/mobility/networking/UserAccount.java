/*
 * Keeps the current user's session state: the customer record, the login provider, the logged-in
 * flags and the tab domains. It also stores the customer ID, the demo flag and the username in the
 * application preferences, so those values outlive the process. A provisioning lookup starts in
 * obtainCustomerRecordForCustomer. On success, CPSHttpClient passes the parsed record to
 * detectLoginProvider on the account that MainApplication holds, which adopts the record and, with
 * auto-detection on, picks a provider. logout calls that provider and then clears the session
 * fields. setLoggedIn posts the state change through NotificationCenter.
 */
package com.welvatia.mobility.networking;

import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.login.ILoginProvider;
import com.welvatia.mobility.login.IRequestHandler;
import com.welvatia.mobility.networking.cognos.CognosLoginProvider;
import com.welvatia.mobility.networking.cps.CPSCustomerRecord;
import com.welvatia.mobility.networking.cps.CPSHttpClient;
import com.welvatia.mobility.networking.jda.JdaLoginProvider;
import com.welvatia.mobility.networking.openaccess.OpenAccessLoginProvider;
import com.welvatia.mobility.networking.refs.RefsLoginProvider;
import com.welvatia.mobility.ui.models.NotificationCenter;

import java.util.List;

/**
 * This class defines a representation of a user account object.
 *
 */
public class UserAccount {

    /**
     * Preference keys: their values survive process restarts, unlike the session fields below, and
     * logout leaves them in place.
     */
    private static final String CUSTOMER_ID_KEY = "customerId";
    private static final String CUSTOMER_DEMO_FLAG_KEY = "customerDemoFlag";
    private static final String USERNAME_KEY = "username";

    private static final String TAG = UserAccount.class.getName();

    public static final String MFUSER_ACCOUNT_LOGGED_OUT = "MFUserAccountLoggedOut";
    public static final String MFUSER_ACCOUNT_LOGGED_IN = "MFUserAccountLoggedIn";

    /**
     * Set by detectLoginProvider when auto-detection is on, otherwise only through
     * setLoginProvider; logout calls it and the URL check in CPSHttpClient reads it.
     */
    private ILoginProvider _loginProvider;
    private CPSCustomerRecord _customerRecord;
    /**
     * Off by default, so detectLoginProvider just adopts the record and keeps whatever provider
     * was set earlier.
     */
    private boolean _autoDetect = false;
    private boolean _loggedIn;
    private boolean _isLoggingIn;

    private List<String> _tabsDomains; // what domains the tabs belong to

    /**
     * Starts an asynchronous lookup whose outcome reaches handler; on success the record goes to
     * the account held by MainApplication, which need not be this instance.
     */
    public void obtainCustomerRecordForCustomer(String customerId, IRequestHandler handler){
        CPSHttpClient client;

        client = new CPSHttpClient(Uri.parse(CPSHttpClient.PROVISIONING_BASE_URL));
		client.obtainCustomerRecord(customerId, handler);
    }

    /**
     * Ends the session. The provider's logout runs only when a provider is set and a record that
     * is not a demo is held, so demo accounts and a second logout never call a logout endpoint.
     */
    public void logout() {
        /*
        * We need to connect to the logout url to terminate the user's session
        * */
        if(_loginProvider != null && _customerRecord != null && !_customerRecord.isDemo()) {
            _loginProvider.logout();
        }
        // Session state is cleared only after the provider call, because that call is guarded on
        // the record still being present.
        _tabsDomains = null;
        _customerRecord = null;
        this.setLoggedIn(false);
    }

    /**
     * Returns false for a null record, or with auto-detection when no provider accepts it; in both
     * cases neither field changes.
     */
    public boolean detectLoginProvider(CPSCustomerRecord customerRecord) {
        ILoginProvider[] loginProviders;
        boolean detectionSuccessful;

        detectionSuccessful = false;
        if (customerRecord != null){
            if (_autoDetect)
            {
                // The order decides ties: a record that both RefsLoginProvider and
                // CognosLoginProvider accept is bound to RefsLoginProvider, since the loop returns
                // at the first match.
                loginProviders = new ILoginProvider[] { new RefsLoginProvider(),
                        new JdaLoginProvider(), new OpenAccessLoginProvider(), new CognosLoginProvider() };
                for(ILoginProvider provider: loginProviders)
                    if (provider.isValidCustomerRecord(customerRecord)) {
                        _customerRecord = customerRecord;
                        _loginProvider = provider;
                        return true;
                    }
                Log.e(TAG, "Failed to determine the login provider");
            }
            else {
                _customerRecord = customerRecord;
                detectionSuccessful = true;
            }
        }
        return detectionSuccessful;
    }

    public CPSCustomerRecord getCustomerRecord() {
        return _customerRecord;
    }

    public void setCustomerRecord(CPSCustomerRecord customerRecord) {
        this._customerRecord = customerRecord;
    }

    public void setAutoDetect(boolean autoDetect) {
        this._autoDetect = autoDetect;
    }

    public ILoginProvider getLoginProvider() {
        return this._loginProvider;
    }

    public void setLoginProvider(ILoginProvider loginProviderIn) {
        this._loginProvider = loginProviderIn;
    }

    public boolean isLoggedIn() {
        return _loggedIn;
    }

    /**
     * Posts the logged-in or logged-out notification on every call, even when the value does not
     * change, and passes this account along with it.
     */
    public void setLoggedIn(boolean loggedIn) {
        this._loggedIn = loggedIn;
        NotificationCenter.pushNotification(loggedIn ? MFUSER_ACCOUNT_LOGGED_IN : MFUSER_ACCOUNT_LOGGED_OUT, this);
    }

    public boolean isLoggingIn() {
        return this._isLoggingIn;
    }

    /**
     * Only a flag for callers; unlike setLoggedIn it posts nothing.
     */
    public void setLoggingIn(boolean isLoggingIn) {
        this._isLoggingIn = isLoggingIn;
    }

    /**
     * Null until a customer ID has been stored; CPSHttpClient stores it as soon as a provisioning
     * lookup returns.
     */
    public String getStoredCustomerId() {
        final SharedPreferences preferences = MainApplication.getInstance().getPreferences();
        return preferences.getString(CUSTOMER_ID_KEY, null);
    }

    public void setStoredCustomerId(String customerid) {
        final SharedPreferences preferences = MainApplication.getInstance().getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CUSTOMER_ID_KEY, customerid);
        // apply writes to disk asynchronously, but the new value is visible at once to reads from
        // the same preferences.
        editor.apply();
    }

    /**
     * Defaults to false when never stored.
     */
    public boolean getStoredCustomerDemoFlag() {
        final SharedPreferences preferences = MainApplication.getInstance().getPreferences();
        return preferences.getBoolean(CUSTOMER_DEMO_FLAG_KEY, false);
    }

    public void setStoredCustomerDemoFlag(boolean customerDemoFlag) {
        final SharedPreferences preferences = MainApplication.getInstance().getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(CUSTOMER_DEMO_FLAG_KEY, customerDemoFlag);
        editor.apply();
    }

    public String getUserName() {
        final SharedPreferences preferences = MainApplication.getInstance().getPreferences();
        return preferences.getString(USERNAME_KEY, null);
    }

    public void setUserName(String userName){
        Log.d(TAG, "Persisting username: " + userName);
        final SharedPreferences preferences = MainApplication.getInstance().getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(USERNAME_KEY, userName);
        editor.apply();
    }

    public List<String> getTabsDomains() {
        return _tabsDomains;
    }

    /**
     * logout resets this to null.
     */
    public void setTabsDomains(List<String> tabsDomains) {
        this._tabsDomains = tabsDomains;
    }
}
