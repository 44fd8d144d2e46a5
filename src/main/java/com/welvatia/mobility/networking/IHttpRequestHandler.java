/*
 * Callback that receives a request's reply body as a string, or the exception it failed with.
 */
package com.welvatia.mobility.networking;

public interface IHttpRequestHandler
{
	void onSuccess(String response);

    void onFailure(Exception e);
}
