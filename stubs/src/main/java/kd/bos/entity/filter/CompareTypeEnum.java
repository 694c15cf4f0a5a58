// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.filter.CompareTypeEnum (written from this project's calls).
package kd.bos.entity.filter;

/** Compare types of filter rows: id, caption and the QFilter compare operator. */
public enum CompareTypeEnum {
    EQUAL("67", "等于", "="),
    NOTEQUAL("83", "不等于", "!="),
    IN("17", "在……中", "in"),
    NOTIN("34", "不在……中", "not in"),
    STARTWITH("60", "以……开始", "like"),
    ENDWITH("211", "以……结束", "like"),
    CONTAINS("59", "包含", "like"),
    NOTCONTAINS("58", "不包含", "not like"),
    ISNULL("37", "为空", "="),
    COMBOEQUAL("105", "等于", "="),
    GREATER("26", "大于", ">"),
    GREATEROREQUAL("27", "大于或等于", ">="),
    LESS("28", "小于", "<"),
    LESSOREQUAL("29", "小于或等于", "<="),
    LASTNDAYS("74", "最近N天", ">=");

    private final String id;
    private final String name;
    private final String qcp;

    CompareTypeEnum(String id, String name, String qcp) {
        this.id = id;
        this.name = name;
        this.qcp = qcp;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getQcp() {
        return qcp;
    }

    public static CompareTypeEnum getById(String id) {
        for (CompareTypeEnum e : values()) {
            if (e.id.equals(id)) {
                return e;
            }
        }
        return null;
    }
}
