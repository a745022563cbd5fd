// Stand-in for the platform's kd.bos.db.DB: runs SQL over JDBC on the database of the system
// property db.url, inside the thread's transaction (kd.bos.db.tx.TX) when one is open.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;

public class DB {
    private static final Pattern TOP = Pattern.compile("(?is)^(\\s*select\\s+)top\\s+(\\d+)(?:\\s*,\\s*(\\d+))?\\s+(.*)$");

    public interface Work<T> {
        T run(Connection conn) throws SQLException;
    }

    public static Connection connect(boolean autoCommit) {
        try {
            Connection conn = DriverManager.getConnection(System.getProperty("db.url",
                    "jdbc:postgresql://localhost:5432/test?user=postgres&stringtype=unspecified"));
            conn.setAutoCommit(autoCommit);
            return conn;
        } catch (SQLException e) {
            throw new KDException(e);
        }
    }

    /** Runs the work on the thread's transaction, or on a connection of its own that autocommits. */
    public static <T> T run(Work<T> work) {
        Connection tx = TX.connection();
        try (Connection own = tx == null ? connect(true) : null) {
            return work.run(tx == null ? own : tx);
        } catch (SQLException e) {
            throw new KDException(e);
        }
    }

    /** SELECT TOP n,m (n rows from offset m) and SELECT TOP n become LIMIT and OFFSET. */
    static String dialect(String sql) {
        Matcher m = TOP.matcher(sql);
        return m.matches() ? m.group(1) + m.group(4) + " LIMIT " + m.group(2) + " OFFSET " + (m.group(3) == null ? "0" : m.group(3)) : sql;
    }

    /** Every java.util.Date is bound as a Timestamp, so the time of day is kept. */
    static PreparedStatement bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i] instanceof Date ? new Timestamp(((Date) params[i]).getTime()) : params[i]);
        }
        return ps;
    }

    public static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
        return bind(conn.prepareStatement(dialect(sql)), params);
    }

    public static DataSet query(String sql, Object... params) {
        return run(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
                String[] names = new String[rs.getMetaData().getColumnCount()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = rs.getMetaData().getColumnLabel(i + 1);
                }
                List<Row> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] values = new Object[names.length];
                    for (int i = 0; i < names.length; i++) {
                        values[i] = rs.getObject(i + 1);
                    }
                    rows.add(new Row(names, values));
                }
                return new DataSet(rows);
            }
        });
    }

    /**
     * algoKey and route are ignored here: every query goes to the db.url database, while the
     * platform's DB picks the database from the DBRoute.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return query(sql);
    }

    /**
     * The route is ignored here as well, unlike the platform.
     */
    public static int execute(DBRoute route, String sql, Object[] params) {
        return run(conn -> {
            try (PreparedStatement ps = prepare(conn, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static int update(DBRoute route, String sql, SqlParameter[] params) {
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = params[i].value;
        }
        return execute(route, sql, values);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return run(conn -> {
            try (PreparedStatement ps = prepare(conn, sql)) {
                for (Object[] record : params) {
                    bind(ps, record).addBatch();
                }
                return ps.executeBatch();
            }
        });
    }
}
