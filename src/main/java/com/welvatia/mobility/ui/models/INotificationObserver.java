/*
 * Callback that NotificationCenter uses to deliver a name, a sender and optional data.
 */
package com.welvatia.mobility.ui.models;

public interface INotificationObserver {
    void notificationPosted(String notification, Object sender,
			Object data);
}
