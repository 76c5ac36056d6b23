// Stand-in for the HR base library's SQL utilities: runs the given SQL with parameters on the database that
// DBRoute reaches, inside the thread's open transaction if there is one.
package kd.hr.hbp.common.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class HRDBUtil {

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private static <T> T withConnection(Work<T> work) {
        Connection tx = TX.currentConnection();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection connection = DBRoute.connect()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i];
            statement.setObject(i + 1, param instanceof Date ? new Timestamp(((Date) param).getTime()) : param);
        }
    }

    /**
     * The algoKey and dbRoute arguments are ignored in this stub, and every query runs on the
     * single database that DBRoute.connect reaches, unlike the platform helper, which queries the
     * database that dbRoute names.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        return withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                try (ResultSet resultSet = statement.executeQuery()) {
                    ResultSetMetaData meta = resultSet.getMetaData();
                    List<Field> fields = new ArrayList<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        fields.add(new Field(meta.getColumnLabel(i)));
                    }
                    List<Row> rows = new ArrayList<>();
                    while (resultSet.next()) {
                        Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                        for (int i = 1; i <= fields.size(); i++) {
                            values.put(fields.get(i - 1).toString(), resultSet.getObject(i));
                        }
                        rows.add(new Row(values));
                    }
                    return new DataSet(new RowMeta(fields), rows.iterator());
                }
            }
        });
    }

    /**
     * The dbRoute argument is ignored here too, unlike the platform helper, which routes the batch
     * to that database.
     */
    public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
        return withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(statement, params);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }
}
