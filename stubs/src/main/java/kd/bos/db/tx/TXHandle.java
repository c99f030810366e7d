// Stand-in for the host's transaction handle: SQL run on this thread until close shares one transaction per route,
// committed on close, or rolled back after markRollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class TXHandle implements AutoCloseable {

    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private final Map<String, Connection> connections = new HashMap<>();
    private boolean rollback;
    private boolean closed;

    static TXHandle open() {
        TXHandle handle = new TXHandle();
        STACK.get().push(handle);
        return handle;
    }

    /** The innermost open transaction of this thread, or null (used by kd.bos.db.DB). */
    public static TXHandle current() {
        return STACK.get().peek();
    }

    /** Connections of this transaction by route key (used by kd.bos.db.DB). */
    public Map<String, Connection> connections() {
        return connections;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        STACK.get().remove(this);
        for (Connection c : connections.values()) {
            try {
                if (rollback) {
                    c.rollback();
                } else {
                    c.commit();
                }
                c.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
