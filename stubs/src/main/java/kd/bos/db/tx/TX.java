/* Stand-in for the host platform: written from this project's callers, not the platform's code. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import stubhost.Effects;
import stubhost.Sql;

/**
 * Transaction scopes over the one connection: the outermost scope commits or rolls back;
 * requiresNew inside another scope uses a savepoint; required inside a scope joins it.
 */
public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    private static TXHandle open(String propagation) {
        Deque<TXHandle> st = STACK.get();
        TXHandle parent = st.peek();
        java.sql.Savepoint sp = null;
        try {
            Connection c = Sql.connection();
            if (parent == null) {
                c.setAutoCommit(false);
            } else if ("requiresNew".equals(propagation)) {
                // A nested requiresNew only sets a savepoint on the same connection, so rolling
                // back the outermost scope also undoes work that this scope released, unlike a
                // true requires-new transaction, which commits apart from its caller.
                sp = c.setSavepoint();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        TXHandle h = new TXHandle(parent, propagation, sp);
        st.push(h);
        return h;
    }

    static void close(TXHandle h) {
        if (h.closed) {
            return;
        }
        h.closed = true;
        Deque<TXHandle> st = STACK.get();
        st.remove(h);
        try {
            Connection c = Sql.connection();
            if (h.parent == null) {
                if (h.rollback) {
                    c.rollback();
                    Effects.record("log", "tx", "rollback");
                } else {
                    c.commit();
                }
                c.setAutoCommit(true);
            } else if (h.savepoint != null) {
                if (h.rollback) {
                    c.rollback(h.savepoint);
                    Effects.record("log", "tx", "rollback");
                } else {
                    c.releaseSavepoint(h.savepoint);
                }
            } else if (h.rollback) {
                h.parent.rollback = true;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static TXHandle required() {
        return open("required");
    }

    public static TXHandle required(String name) {
        return open("required");
    }

    public static TXHandle requiresNew() {
        return open("requiresNew");
    }

    public static TXHandle requiresNew(String name) {
        return open("requiresNew");
    }

    public static TXHandle notSupported() {
        return open("notSupported");
    }

    public static TXHandle notSupported(String name) {
        return open("notSupported");
    }

    public static void beginNew() {
        open("requiresNew");
    }

    public static void begin() {
        open("required");
    }

    public static void markRollback() {
        TXHandle h = STACK.get().peek();
        if (h != null) {
            h.markRollback();
        }
    }

    public static void end() {
        TXHandle h = STACK.get().peek();
        if (h != null) {
            close(h);
        }
    }
}
