/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.db.tx;

/** One transaction scope on the shared database connection. */
public class TXHandle implements AutoCloseable {
    final TXHandle parent;
    final String propagation;
    final java.sql.Savepoint savepoint;
    boolean rollback;
    boolean closed;

    TXHandle(TXHandle parent, String propagation, java.sql.Savepoint savepoint) {
        this.parent = parent;
        this.propagation = propagation;
        this.savepoint = savepoint;
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public void commit() {
    }

    @Override
    public void close() {
        TX.close(this);
    }
}
