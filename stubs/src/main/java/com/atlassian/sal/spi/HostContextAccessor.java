// Stand-in for the host application's API: runs a callback in the host's transaction.
package com.atlassian.sal.spi;

public interface HostContextAccessor {
    interface HostTransactionCallback<T> {
        T doInTransaction();
    }

    <T> T doInTransaction(HostTransactionCallback<T> callback);
}
