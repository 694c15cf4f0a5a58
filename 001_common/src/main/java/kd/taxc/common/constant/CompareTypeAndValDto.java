/*
 * Serializable holder that pairs a filter row's comparison type id with its list of comparison
 * values; it has no logic, and both fields stay null until set.
 */
package kd.taxc.common.constant;

import java.io.Serializable;
import java.util.List;

import kd.bos.entity.filter.FilterValue;

/**
 * 过滤行的比较类型及比较值
 */
public class CompareTypeAndValDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 比较类型（CompareTypeEnum的id）
     */
    private String compareType;
    /**
     * 比较值
     */
    private List<FilterValue> value;

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    /**
     * Returns the stored list reference itself, so changes made through it affect this object.
     */
    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }
}
