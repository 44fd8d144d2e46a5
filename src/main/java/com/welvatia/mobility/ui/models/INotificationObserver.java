package com.welvatia.mobility.ui.models;

/**
 * Callback from NotificationCenter with the notification name, sender and optional user data.
 */
public interface INotificationObserver {
    void notificationPosted(String arg0, Object arg1,
			Object arg2);
}
