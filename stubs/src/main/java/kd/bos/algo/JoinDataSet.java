// Stand-in for the Kingdee Cosmic platform class kd.bos.algo.JoinDataSet (written from this project's calls).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.data.Conv;
import kd.bos.stub.data.ListDataSet;

/** An inner join of two DataSets: on(left field, right field)..., select(fields), finish(). */
public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final List<String[]> on = new ArrayList<>();
    private String[] fields;

    public JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] selectFields) {
        this.fields = selectFields;
        return this;
    }

    public DataSet finish() {
        List<Row> rs = new ArrayList<>();
        for (Row r : right.copy()) {
            rs.add(r);
        }
        List<Row> ls = new ArrayList<>();
        for (Row r : left.copy()) {
            ls.add(r);
        }
        String[] names = fields;
        if (names == null) {
            List<String> all = new ArrayList<>(List.of(left.getFieldNames()));
            all.addAll(List.of(right.getFieldNames()));
            names = all.toArray(new String[0]);
        }
        List<Object[]> out = new ArrayList<>();
        for (Row l : ls) {
            for (Row r : rs) {
                boolean ok = true;
                for (String[] c : on) {
                    Object a = l.get(c[0]);
                    Object b = r.get(c[1]);
                    if (a == null || b == null || !Conv.same(a, b)) {
                        ok = false;
                        break;
                    }
                }
                if (!ok) {
                    continue;
                }
                Object[] vals = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    vals[i] = has(left, names[i]) ? l.get(names[i]) : r.get(names[i]);
                }
                out.add(vals);
            }
        }
        return new ListDataSet(names, out);
    }

    private static boolean has(DataSet ds, String name) {
        for (String f : ds.getFieldNames()) {
            if (f.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
