/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;

/**
 * Each route is an in-memory H2 database that runs db/&lt;route&gt;.sql from the classpath on first
 * use. One connection per route; inside a TX it does not auto-commit.
 */
public class DB {

    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();
    /**
     * One flag for all routes and threads: beginTx does not nest, and endTx ends every open
     * connection at once, so an inner requires-new transaction cannot commit or roll back apart
     * from an outer one as it can on the platform.
     */
    private static boolean inTx;

    public static synchronized Connection getConnection(String route) {
        try {
            Connection conn = CONNECTIONS.get(route);
            if (conn == null) {
                conn = DriverManager.getConnection("jdbc:h2:mem:" + route + ";DB_CLOSE_DELAY=-1");
                try (InputStream in = DB.class.getResourceAsStream("/db/" + route + ".sql");
                     Statement st = conn.createStatement()) {
                    if (in != null) {
                        for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                            if (!sql.isBlank()) {
                                st.execute(sql);
                            }
                        }
                    }
                }
                CONNECTIONS.put(route, conn);
            }
            conn.setAutoCommit(!inTx);
            return conn;
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void execute(DBRoute route, String sql, Object... params) {
        try (PreparedStatement ps = prepare(route, sql, params)) {
            ps.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = getConnection(route.getRouteKey()).prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        try (PreparedStatement ps = prepare(route, sql, new Object[0]); ResultSet rs = ps.executeQuery()) {
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                names.add(rs.getMetaData().getColumnLabel(i));
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 0; i < names.size(); i++) {
                    row.put(names.get(i), rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return new DataSet(names, rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends the transaction on every connection: commit, or roll back. */
    public static synchronized void endTx(boolean rollback) {
        try {
            for (Connection conn : CONNECTIONS.values()) {
                if (!conn.getAutoCommit()) {
                    if (rollback) {
                        conn.rollback();
                    } else {
                        conn.commit();
                    }
                    conn.setAutoCommit(true);
                }
            }
            inTx = false;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void beginTx() {
        inTx = true;
    }

    private static PreparedStatement prepare(DBRoute route, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = getConnection(route.getRouteKey()).prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof Date && !(p instanceof Timestamp) ? new Timestamp(((Date) p).getTime()) : p);
        }
    }
}
