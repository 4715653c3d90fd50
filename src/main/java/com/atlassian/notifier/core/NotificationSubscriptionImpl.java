/*
 * Mutable, serializable holder of a subscription's URL, authentication type and credentials. The
 * no-argument constructor sits beside the full one, so an instance can be built empty and filled
 * through the setters. Identity rests on the URL alone, so sets, lookups and removals treat two
 * subscriptions to the same URL as one, even when their credentials differ.
 */
package com.atlassian.notifier.core;

import java.io.Serializable;

/**
 * A subscriber's URL with the authentication to use for it. Two subscriptions are equal when their
 * URLs are, whatever their credentials.
 */
public class NotificationSubscriptionImpl implements NotificationSubscription, Serializable {
    private String url;
    private AuthenticationType authenticationType;
    private String username;
    private String password;

    public NotificationSubscriptionImpl() {
    }

    public NotificationSubscriptionImpl(String url, AuthenticationType authenticationType, String username, String password) {
        this.url = url;
        this.authenticationType = authenticationType;
        this.username = username;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public AuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(AuthenticationType authenticationType) {
        this.authenticationType = authenticationType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public boolean equals(Object o) {
        // Any NotificationSubscription implementation can be equal to this one, not only this
        // class. A null argument fails the instanceof test and gives false.
        if ( !(o instanceof NotificationSubscription) ) {
            return false;
        }
        String otherUrl = ((NotificationSubscription) o).getUrl();
        // Two null URLs count as equal.
        return url == null ? otherUrl == null : url.equals(otherUrl);
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: the hash comes from the URL alone, and a null URL gives 0.
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public String toString() {
        // The password is left out of this text, while the username is included.
        return "NotificationSubscription[url=" + url + ", authenticationType=" + authenticationType + ", username=" + username + "]";
    }
}
