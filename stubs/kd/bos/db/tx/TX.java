// Stand-in for the platform's kd.bos.db.tx.TX: JDBC transactions kept per thread.
package kd.bos.db.tx;

import java.sql.Connection;

public class TX {
    static final ThreadLocal<TXHandle> current = new ThreadLocal<>();

    /** Joins the thread's open transaction, or begins one. */
    public static TXHandle required() {
        return new TXHandle(false);
    }

    /** Always begins a transaction of its own. */
    public static TXHandle requiresNew() {
        return new TXHandle(true);
    }

    /** The connection of the thread's open transaction, or null outside one. */
    public static Connection connection() {
        TXHandle handle = current.get();
        return handle == null ? null : handle.conn;
    }
}
