// Stand-in for the host's transactions: each callback simply runs, in the caller's thread.
package com.atlassian.notifier.host;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.spi.HostContextAccessor;

public class DirectTransactions implements HostContextAccessor, TransactionTemplate {

    public <T> T doInTransaction(HostTransactionCallback<T> callback) {
        return callback.doInTransaction();
    }

    public <T> T execute(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }
}
