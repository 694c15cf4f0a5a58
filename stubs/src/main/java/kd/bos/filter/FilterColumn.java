// Stand-in for the Kingdee Cosmic platform class kd.bos.filter.FilterColumn (written from this project's calls).
package kd.bos.filter;

/** A column of a filter container: a field, with a default value. */
public class FilterColumn {
    private String fieldName;
    private String caption;
    private Object defaultValue;

    public FilterColumn() {
    }

    public FilterColumn(String fieldName, String caption) {
        this.fieldName = fieldName;
        this.caption = caption;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCaption() {
        return caption;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
