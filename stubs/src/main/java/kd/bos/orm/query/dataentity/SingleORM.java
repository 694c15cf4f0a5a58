// Stand-in for the Kingdee Cosmic platform class kd.bos.orm.query.dataentity.SingleORM (written from this project's calls).
package kd.bos.orm.query.dataentity;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.data.SqlDatabase;

/** Plain SQL on the in-memory database, rows as DynamicObjects keyed by the column labels (lower case). */
public class SingleORM {
    private SingleORM() {
    }

    public static DynamicObjectCollection query(String algoKey, String sql, Object[] params) {
        DataSet ds = SqlDatabase.query(sql, params);
        String[] names = ds.getFieldNames();
        DynamicObjectType type = new DynamicObjectType("sql");
        for (String n : names) {
            type.addProperty(new DynamicProperty(n.toLowerCase(), Object.class));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Row r : ds) {
            DynamicObject d = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                d.putRaw(names[i].toLowerCase(), r.get(i));
            }
            out.add(d);
        }
        return out;
    }
}
