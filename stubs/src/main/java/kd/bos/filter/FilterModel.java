// Stand-in for the Kingdee Cosmic platform class kd.bos.filter.FilterModel (written from this project's calls).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

/** Turns the filter container's rows ({"FieldName": [..], "Compare": [id], "Value": [..]}) into QFilters. */
public class FilterModel {

    public FilterParameter getCommonFilterParameter(List<Map<String, List<Object>>> rows) {
        return new FilterParameter(toQFilters(rows), null);
    }

    public FilterParameter getSchemeFilterParameter(List<Map<String, List<Object>>> rows) {
        return new FilterParameter(toQFilters(rows), null);
    }

    public static List<QFilter> toQFilters(List<Map<String, List<Object>>> rows) {
        List<QFilter> list = new ArrayList<>();
        if (rows == null) {
            return list;
        }
        for (Map<String, List<Object>> row : rows) {
            List<Object> names = row.get("FieldName");
            List<Object> values = row.get("Value") == null ? new ArrayList<>() : row.get("Value");
            List<Object> cmp = row.get("Compare");
            if (names == null || names.isEmpty()) {
                continue;
            }
            String field = String.valueOf(names.get(0));
            CompareTypeEnum ct = cmp == null || cmp.isEmpty() ? null : CompareTypeEnum.getById(String.valueOf(cmp.get(0)));
            if (ct == null) {
                ct = values.size() > 1 ? CompareTypeEnum.IN : CompareTypeEnum.EQUAL;
            }
            if (values.isEmpty() && ct != CompareTypeEnum.ISNULL) {
                continue;
            }
            if (ct == CompareTypeEnum.EQUAL && values.size() > 1) {
                ct = CompareTypeEnum.IN;
            }
            Object v = values.isEmpty() ? null : values.get(0);
            switch (ct) {
                case IN:
                case NOTIN:
                    list.add(new QFilter(field, ct.getQcp(), new ArrayList<>(values)));
                    break;
                case CONTAINS:
                case NOTCONTAINS:
                    list.add(new QFilter(field, ct.getQcp(), "%" + v + "%"));
                    break;
                case STARTWITH:
                    list.add(new QFilter(field, ct.getQcp(), v + "%"));
                    break;
                case ENDWITH:
                    list.add(new QFilter(field, ct.getQcp(), "%" + v));
                    break;
                case ISNULL:
                    list.add(new QFilter(field, "=", ""));
                    break;
                default:
                    list.add(new QFilter(field, ct.getQcp(), v));
            }
        }
        return list;
    }
}
