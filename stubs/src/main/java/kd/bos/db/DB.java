// Stand-in for the Kingdee Cosmic platform class kd.bos.db.DB (written from this project's calls).
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.stub.Store;
import kd.bos.stub.data.SqlDatabase;

/** SQL on the in-memory H2 database (MySQL mode); tables come from the db/schema.sql files on the classpath. */
public class DB {
    private DB() {
    }

    /**
     * In this stub the route argument is ignored and every call goes to the one in-memory
     * database, whereas the platform picks the database by route.
     */
    public static boolean execute(DBRoute route, String sql) {
        SqlDatabase.update(sql, null);
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        SqlDatabase.update(sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        SqlDatabase.update(sql.getSQL(), sql.getParams());
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return SqlDatabase.update(sql, params);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return SqlDatabase.batch(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return SqlDatabase.query(sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return SqlDatabase.query(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return SqlDatabase.query(sql.getSQL(), sql.getParams());
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return SqlDatabase.query(sql, params, handler::handle);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return SqlDatabase.query(sql, null, handler::handle);
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return SqlDatabase.tableExists(table);
    }

    public static long genLongId(String table) {
        return Store.newId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
