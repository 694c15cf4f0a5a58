// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.filter.FilterField (written from this project's calls).
package kd.bos.entity.filter;

/** The field of a filter row. */
public class FilterField {
    private final String fieldName;
    private final String caption;
    private int fieldType;

    public FilterField(String fieldName, String caption) {
        this.fieldName = fieldName;
        this.caption = caption;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getCaption() {
        return caption;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }
}
