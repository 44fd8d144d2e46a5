package com.welvatia.mobility.login;

import com.welvatia.mobility.networking.cps.CPSCustomerRecord;

/**
 * Interface defining login operations for user authentication
 */
public interface ILoginProvider {
	/**
	 * Initiates a login request for the provided user name and password against the provided customer record.
	 * 
	 * @param username The user name of the account to log in.
	 * @param password The password of the account to log in.
	 * @param customerRecord The customer record in the context of which the user name and password will authenticate.
	 * @param requestHandler The handler to get notified of the asynchronous login request result.
	 */
	public void login(String username, String password, CPSCustomerRecord customerRecord, IRequestHandler requestHandler);
	
	/**
	 * Logs out the previously logged in user, discarding used credentials, etc.
	 */
	public void logout();
	
	/**
	 * Checks if the provided customer record is valid in the context of this login provider. This can mean that the
	 * returned customer record has certain properties set or uses a particular interpretation of the properties of
	 * the customer record object.
	 * 
	 * @param customerRecord The customer record to validate.
	 * @return true if the customer record is valid.
	 */
	public boolean isValidCustomerRecord(CPSCustomerRecord customerRecord);
}
