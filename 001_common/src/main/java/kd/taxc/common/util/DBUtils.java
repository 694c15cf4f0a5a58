/*
 * Wraps the platform database API for id generation, queries and batch updates, and uses the taxc
 * route when no route is given. query runs the SQL through DB.query with a result handler that
 * turns each row into an ordered map of column to value. The one-argument query overload only
 * fixes the route.
 */
package kd.taxc.common.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据库工具类：默认走税务云（taxc）路由
 */
public class DBUtils {

    private static final String TAXC_ROUTE = "taxc";

    private DBUtils() {
    }

    /**
     * 生成主键
     *
     * @param entityOrTable 实体或表名，为空时取税务云的公共序列
     */
    public static long getLongId(String entityOrTable) {
        // A blank name falls back to the route key itself as the sequence name.
        return DB.genLongId(StringUtils.isBlank(entityOrTable) ? TAXC_ROUTE : entityOrTable);
    }

    /**
     * 在税务云库中查询
     */
    public static List<Map<String, Object>> query(String sql) {
        return query(TAXC_ROUTE, sql);
    }

    /**
     * 在指定路由的库中查询，每行转为“列名-值”的Map（列名为库返回的列名，保持顺序）
     */
    public static List<Map<String, Object>> query(String routeKey, String sql) {
        return DB.query(DBRoute.of(routeKey), sql, (ResultSet rs) -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            int count = meta.getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>(count);
                // JDBC columns are numbered from 1. Labels follow SQL aliases, and when two
                // columns share a label only the later value stays in the map.
                for (int i = 1; i <= count; i++) {
                    row.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /**
     * 在税务云库中批量执行
     */
    public static void executeBatch(String sql, List<Object[]> params) {
        // A null or empty parameter list returns without touching the database.
        if (params == null || params.isEmpty()) {
            return;
        }
        DB.executeBatch(DBRoute.of(TAXC_ROUTE), sql, params);
    }
}
