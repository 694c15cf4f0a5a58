// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.QueryServiceHelper (written from this project's calls).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.bos.stub.data.ListDataSet;

/**
 * Flat rows from the store: the select list ("id, org.number, entryentity.taxtype as taxtype") gives the keys of
 * each row (alias, else the path as written); one row per entry row when entry fields are selected.
 */
public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Store.query(entityName, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return Store.exists(entityName, filters);
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.contains(entityName, pk);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectCollection rows = Store.query(entityName, selectFields, filters, orderBy, top);
        List<String> names = rows.getDynamicObjectType().getPropertyNames();
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject r : rows) {
            Object[] vals = new Object[names.size()];
            for (int i = 0; i < vals.length; i++) {
                vals[i] = r.get(names.get(i));
            }
            data.add(vals);
        }
        return new ListDataSet(names.toArray(new String[0]), data);
    }
}
