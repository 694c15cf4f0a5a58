// Stand-in support for the Kingdee Cosmic platform data layer: a DataSet over rows held in memory.
package kd.bos.stub.data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;

public class ListDataSet implements DataSet {
    private final String[] names;
    private final List<Object[]> rows;
    private int pos;

    public ListDataSet(String[] names, List<Object[]> rows) {
        this.names = names;
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new ArrayRow(rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return ListDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return ListDataSet.this.next();
            }
        };
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(names, rows.subList(pos, rows.size()));
    }

    @Override
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rows.size() - pos;
        }
        int idx = index(field);
        Set<Object> seen = new HashSet<>();
        for (int i = pos; i < rows.size(); i++) {
            Object v = Conv.plain(rows.get(i)[idx]);
            seen.add(v instanceof Number ? (Object) new BigDecimal(v.toString()).stripTrailingZeros() : v);
        }
        return seen.size();
    }

    @Override
    public String[] getFieldNames() {
        return names.clone();
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right);
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    int index(String field) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(field)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no field " + field + " in " + String.join(",", names));
    }

    private final class ArrayRow implements Row {
        private final Object[] vals;

        ArrayRow(Object[] vals) {
            this.vals = vals;
        }

        @Override
        public Object get(String field) {
            return vals[index(field)];
        }

        @Override
        public Object get(int index) {
            return vals[index];
        }

        @Override
        public String getString(String field) {
            return Conv.toStr(get(field));
        }

        @Override
        public Long getLong(String field) {
            return Conv.toLongObj(get(field));
        }

        @Override
        public Integer getInteger(String field) {
            Object v = get(field);
            return v == null ? null : Conv.toInt(v);
        }

        @Override
        public Boolean getBoolean(String field) {
            return Conv.toBoolean(get(field));
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return Conv.toBigDecimal(get(field));
        }

        @Override
        public Date getDate(String field) {
            return Conv.toDate(get(field));
        }

        @Override
        public String toString() {
            return java.util.Arrays.toString(vals);
        }
    }
}
