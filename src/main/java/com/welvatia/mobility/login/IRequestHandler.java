package com.welvatia.mobility.login;

/**
 * Interface defining methods to react on succeeded/failed login or customer record requests.
 */
public interface IRequestHandler {
	/**
	 * Called when the request succeeds.
	 */
	public void requestSucceeded();
	
	/**
	 * Called when the request fails.
	 * @param message A potential error message describing the failure of the request.
	 */
	public void requestFailed(String message);
}
