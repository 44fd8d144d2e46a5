/*
 * Callback that a Refs metadata load calls once when it ends, with null on success or with the
 * error.
 */
package com.welvatia.mobility.networking.refs;

interface IRefsMetaDataCompletionHandler {
    void onComplete(Throwable error);
}
