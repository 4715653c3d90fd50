package com.atlassian.notifier.core;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * Subscriptions per resource and event, where a null resource or event is the "any" scope, and
 * the delivery of event data to their subscribers.
 */
public interface NotificationManager {
    /**
     * applinks://APPLICATION followed by the rest of the URL: group 1 is the application, group 2
     * the rest, possibly empty.
     */
    Pattern APPLINKS_URL_PATTERN = Pattern.compile("applinks://([^/]+)(.*)");

    Collection<NotificationSubscription> getSubscriptions(String resourceName, String notificationEvent);

    void addSubscription(String resourceName, String notificationEvent, NotificationSubscription notificationSubscription) throws IllegalArgumentException;

    void removeSubscription(String resourceName, String notificationEvent, NotificationSubscription notificationSubscription);

    void removeSubscriptions(String resourceName, String notificationEvent);

    void notifySubscribers(String resourceName, String notificationEvent, String data);
}
