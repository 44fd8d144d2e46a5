/*
 * A process-wide publish/subscribe registry keyed by notification name, all held in one static
 * HashMap. Observers register per name; pushNotification calls each observer registered under that
 * name with the sender and the optional data. Removal can target one name or every name, and a
 * name whose observer set becomes empty is dropped. Observer sets are backed by a WeakHashMap, so
 * an observer that is no longer strongly referenced elsewhere can disappear without being removed,
 * and callers must keep their own reference to stay registered.
 */
package com.welvatia.mobility.ui.models;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class NotificationCenter {
    /**
     * Maps each name to a weak set of observers; removeObserver deletes a name once its set is
     * empty.
     */
    private static Map<String, Set<INotificationObserver>> _observers = new HashMap<String, Set<INotificationObserver>>();

    public static void addObserver(final INotificationObserver receiver, final String forKey) {
        Set<INotificationObserver> observers = _observers.get(forKey);
        if (observers == null) {
            // Weak keys let garbage-collected observers leave the set, and adding the same
            // observer twice keeps a single entry.
            observers = Collections.newSetFromMap(new WeakHashMap<INotificationObserver, Boolean>());
            _observers.put(forKey, observers);
        }
        observers.add(receiver);
    }

    public static void removeObserver(INotificationObserver receiver) {
        if (_observers.size() > 0) {
            // Passes the key iterator down so that emptied names are removed through it, which
            // avoids a ConcurrentModificationException from removing map keys during the loop.
            Iterator<String> iterator = _observers.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                NotificationCenter.removeObserver(receiver, key, iterator);
            }
        }
    }

    public static void removeObserver(final INotificationObserver receiver, final String forKey) {
        NotificationCenter.removeObserver(receiver, forKey, null);
    }
    /**
     * Removes the receiver from one name's set and deletes the name if its set is now empty,
     * through the iterator when one is given; a null receiver is ignored.
     */
    private static void removeObserver(final INotificationObserver receiver, final String forKey, final Iterator<String> iterator) {
        if (receiver != null) {
            Set<INotificationObserver> observers = _observers.get(forKey);
            if (observers != null) {
                observers.remove(receiver);

                if (observers.isEmpty() == true) {
                    if (iterator != null) {
                        iterator.remove();
                    } else {
                        _observers.remove(forKey);
                    }
                }
            }
        }
    }

    public static void pushNotification(final String name, final Object sender) {
        NotificationCenter.pushNotification(name, sender, null);
    }

    public static void pushNotification(final String name, final Object sender, final Object userData) {
        // A name with no registered observers does nothing; otherwise observers run synchronously
        // on the caller's thread, in set order.
        Set<INotificationObserver> observers = _observers.get(name);
        if (observers != null) {
            for (INotificationObserver receiver : observers) {
                receiver.notificationPosted(name, sender, userData);
            }
        }
    }

    public static boolean isListening(final INotificationObserver receiver, final String forKey) {
        Set<INotificationObserver> observers = _observers.get(forKey);
        return (observers != null && observers.contains(receiver));
    }
}
