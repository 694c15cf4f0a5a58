// Stand-in for the Kingdee tax module class kd.taxc.enums.FieldTypeEnum (written from this project's calls).
package kd.taxc.enums;

/**
 * Kinds of fields a custom data source picks (the picker's "fieldtype" param) and the property class a field must
 * be of: a date field for datedesc. Year and month fields may be of any kind.
 */
public enum FieldTypeEnum {
    DATE("datedesc", "kd.bos.entity.property.DateProp"),
    YEAR("yeardesc", null),
    MONTH("monthdesc", null);

    private final String fieldType;
    private final String className;

    FieldTypeEnum(String fieldType, String className) {
        this.fieldType = fieldType;
        this.className = className;
    }

    /** The property class for the field kind; null when any property will do (or the kind is unknown). */
    public static Class getClassTypeByfieldType(String fieldType) {
        for (FieldTypeEnum e : values()) {
            if (e.fieldType.equalsIgnoreCase(fieldType) && e.className != null) {
                try {
                    return Class.forName(e.className);
                } catch (ClassNotFoundException ex) {
                    return null;
                }
            }
        }
        return null;
    }
}
