/*
 * The kinds of authentication a subscription can ask its deliveries to use.
 */
package com.atlassian.notifier.core;

public enum AuthenticationType {
    NONE, HTTP_BASIC, TRUSTED_APPS, SERAPH
}
