// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.datamodel.ListSelectedRow (written from this project's calls).
package kd.bos.entity.datamodel;

/** One selected row of a list: its primary key and number/name. */
public class ListSelectedRow {
    private Object primaryKeyValue;
    private String number;
    private String name;
    private int rowKey;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    /** The primary key as text. */
    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
