// Stand-in support for the Kingdee Cosmic platform data layer: the in-memory H2 database behind kd.bos.db.DB.
package kd.bos.stub.data;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import kd.bos.algo.DataSet;

/**
 * One H2 database in MySQL mode for every route. At first use it runs every db/schema.sql on the classpath.
 * Statements may end with ';'.
 */
public final class SqlDatabase {
    private static final String URL = "jdbc:h2:mem:kdstub;MODE=MySQL;DB_CLOSE_DELAY=-1";
    private static Connection conn;
    private static int txDepth;
    private static boolean rollbackOnly;

    private SqlDatabase() {
    }

    public static synchronized Connection connection() {
        try {
            if (conn == null || conn.isClosed()) {
                conn = DriverManager.getConnection(URL, "sa", "");
                // Each new connection builds its tables from classpath scripts, so tables and rows
                // live only in memory for this JVM and are lost at reset; the platform's
                // kd.bos.db.DB works against the configured databases of its routes instead.
                runSchemas(conn);
            }
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the H2 database", e);
        }
    }

    /** Drops every table and closes the connection; the schemas run again at next use. */
    public static synchronized void reset() {
        if (conn == null) {
            return;
        }
        try (Statement st = conn.createStatement()) {
            if (!conn.getAutoCommit()) {
                conn.rollback();
                conn.setAutoCommit(true);
            }
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                conn.close();
            } catch (SQLException ignore) {
                // closing anyway
            }
            conn = null;
            txDepth = 0;
            rollbackOnly = false;
        }
    }

    private static void runSchemas(Connection c) throws SQLException {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = SqlDatabase.class.getClassLoader();
            }
            Enumeration<URL> urls = cl.getResources("db/schema.sql");
            List<URL> list = Collections.list(urls);
            for (URL u : list) {
                String text;
                try (InputStream in = u.openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                for (String stmt : split(text)) {
                    try (Statement st = c.createStatement()) {
                        st.execute(stmt);
                    } catch (SQLException e) {
                        throw new SQLException("db/schema.sql (" + u + "): " + e.getMessage() + " in: " + stmt, e);
                    }
                }
            }
        } catch (IOException e) {
            throw new SQLException("cannot read db/schema.sql", e);
        }
    }

    /** Statements of a script, split at ';' outside quotes; "--" comment lines dropped. */
    static List<String> split(String text) {
        StringBuilder clean = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            if (!line.trim().startsWith("--")) {
                clean.append(line).append('\n');
            }
        }
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quote = false;
        for (char ch : clean.toString().toCharArray()) {
            if (ch == '\'') {
                quote = !quote;
            }
            if (ch == ';' && !quote) {
                if (!cur.toString().trim().isEmpty()) {
                    out.add(cur.toString().trim());
                }
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        if (!cur.toString().trim().isEmpty()) {
            out.add(cur.toString().trim());
        }
        return out;
    }

    private static String clean(String sql) {
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = Conv.plain(params[i]);
            if (p instanceof java.util.Date && !(p instanceof java.sql.Timestamp)) {
                p = new java.sql.Timestamp(((java.util.Date) p).getTime());
            }
            ps.setObject(i + 1, p);
        }
    }

    public static synchronized int update(String sql, Object[] params) {
        try (PreparedStatement ps = connection().prepareStatement(clean(sql))) {
            bind(ps, params);
            ps.execute();
            return Math.max(ps.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + " in: " + sql, e);
        }
    }

    public static synchronized int[] batch(String sql, List<Object[]> params) {
        if (params == null || params.isEmpty()) {
            return new int[0];
        }
        try (PreparedStatement ps = connection().prepareStatement(clean(sql))) {
            for (Object[] p : params) {
                bind(ps, p);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + " in: " + sql, e);
        }
    }

    /**
     * All rows are read at once into a ListDataSet before the statement closes, so the result
     * keeps no open cursor, however large the query.
     */
    public static synchronized DataSet query(String sql, Object[] params) {
        try (PreparedStatement ps = connection().prepareStatement(clean(sql))) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                String[] names = new String[md.getColumnCount()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = md.getColumnLabel(i + 1);
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] r = new Object[names.length];
                    for (int i = 0; i < names.length; i++) {
                        Object v = rs.getObject(i + 1);
                        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
                            v = Conv.toDate(v);
                        } else if (v instanceof java.time.temporal.Temporal) {
                            v = Conv.toDate(v);
                        }
                        r[i] = v;
                    }
                    rows.add(r);
                }
                return new ListDataSet(names, rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + " in: " + sql, e);
        }
    }

    public static synchronized <T> T query(String sql, Object[] params, ResultHandler<T> handler) {
        try (PreparedStatement ps = connection().prepareStatement(clean(sql))) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + " in: " + sql, e);
        }
    }

    /** Reads a JDBC result. */
    public interface ResultHandler<T> {
        T handle(ResultSet rs) throws Exception;
    }

    public static synchronized boolean tableExists(String table) {
        try (ResultSet rs = connection().getMetaData().getTables(null, null, null, new String[]{"TABLE"})) {
            while (rs.next()) {
                if (rs.getString("TABLE_NAME").equalsIgnoreCase(table)) {
                    return true;
                }
            }
            return false;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a (possibly nested) transaction; only the outermost one commits or rolls back. */
    public static synchronized void begin() {
        // Every nested begin joins the same JDBC transaction: inner levels only count depth, and a
        // markRollback at any level undoes all work since the outermost begin, as there is no
        // independent inner transaction.
        try {
            if (txDepth == 0) {
                connection().setAutoCommit(false);
                rollbackOnly = false;
            }
            txDepth++;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void markRollback() {
        rollbackOnly = true;
    }

    /** Ends a transaction; returns true when the outermost one rolled back. */
    public static synchronized boolean end() {
        if (txDepth == 0) {
            return false;
        }
        txDepth--;
        if (txDepth > 0) {
            return false;
        }
        try {
            boolean rb = rollbackOnly;
            if (rb) {
                connection().rollback();
            } else {
                connection().commit();
            }
            connection().setAutoCommit(true);
            rollbackOnly = false;
            return rb;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
