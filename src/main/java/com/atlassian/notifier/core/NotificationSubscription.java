/*
 * Read-only view of a subscriber's URL and delivery credentials.
 */
package com.atlassian.notifier.core;

public interface NotificationSubscription {
    String getUrl();

    AuthenticationType getAuthenticationType();

    String getUsername();

    String getPassword();
}
