// Stand-in for the Kingdee Cosmic platform class kd.bos.db.tx.TXHandle (written from this project's calls).
package kd.bos.db.tx;

import kd.bos.stub.Store;
import kd.bos.stub.data.SqlDatabase;

/** An open transaction: closing it commits, or rolls back (SQL and store) after markRollback(). */
public class TXHandle implements AutoCloseable {
    private final Object snapshot;
    private boolean closed;

    TXHandle() {
        this.snapshot = Store.snapshot();
        SqlDatabase.begin();
    }

    public void markRollback() {
        SqlDatabase.markRollback();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (SqlDatabase.end() && snapshot != null) {
            Store.restore(snapshot);
        }
    }
}
