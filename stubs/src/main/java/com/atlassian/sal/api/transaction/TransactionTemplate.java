// Stand-in for the host application's API: runs a callback in a transaction.
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> callback);
}
