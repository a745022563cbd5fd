// Stand-in for the platform's kd.bos.db.tx.TXHandle: close commits, or rolls back when marked,
// and ends only the transaction that this handle began.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {
    final Connection conn;
    private final TXHandle outer;
    private final TXHandle owner;
    private boolean rollback;

    TXHandle(boolean fresh) {
        outer = TX.current.get();
        owner = fresh || outer == null ? this : outer;
        conn = owner == this ? DB.connect(false) : outer.conn;
        if (owner == this) {
            TX.current.set(this);
        }
    }

    public void markRollback() {
        owner.rollback = true;
    }

    public void close() {
        if (owner != this) {
            return;
        }
        TX.current.set(outer);
        try (conn) {
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e);
        }
    }
}
