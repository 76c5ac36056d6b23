// Stand-in for the host platform's transactions: one JDBC transaction per thread, which the SQL of that
// thread runs in until it is closed.
package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.db.DBRoute;

public class TX {

    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle required() {
        TXHandle handle = new TXHandle(DBRoute.connect());
        CURRENT.set(handle);
        return handle;
    }

    /** The connection of the open transaction, or null. */
    public static Connection currentConnection() {
        TXHandle handle = CURRENT.get();
        return handle == null ? null : handle.connection;
    }
}
