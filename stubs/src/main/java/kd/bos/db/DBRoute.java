// Stand-in for the host platform's database route: every route reaches the one JDBC database whose URL is
// the system property "hr.db.url", by default an in-memory H2 database that runs the schema scripts on connect.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DBRoute {

    public static final String DEFAULT_URL = "jdbc:h2:mem:hr;DB_CLOSE_DELAY=-1;"
        + "INIT=RUNSCRIPT FROM 'classpath:host_schema.sql'\\;RUNSCRIPT FROM 'classpath:hbss_schema.sql'";

    /** The key names a route of the host; here every route reaches the same database. */
    public DBRoute(String routeKey) {
    }

    public static Connection connect() {
        try {
            return DriverManager.getConnection(System.getProperty("hr.db.url", DEFAULT_URL));
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }
}
