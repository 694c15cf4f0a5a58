// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.filter.FilterBuilder (written from this project's calls).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

/** Builds a filter condition against an entity: rows with their fields, a description text and a QFilter. */
public class FilterBuilder {
    private final MainEntityType type;
    private final FilterCondition condition;
    private final FilterObject filterObject = new FilterObject();
    private UserService userService;
    private TimeService timeService;

    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.type = type;
        this.condition = condition;
        Map<String, String> captions = captions();
        for (SimpleFilterRow r : condition.getFilterRow()) {
            String name = r.getFieldName();
            String cap = captions.getOrDefault(name, name);
            filterObject.getFilterRows().add(new FilterRow(new FilterField(name, cap), r));
        }
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setTimeService(TimeService timeService) {
        this.timeService = timeService;
    }

    /** The QFilter built by buildFilter (null before, or when no row gives one). */
    public QFilter getQFilter() {
        return filterObject.getQFilter();
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    /** Builds the description text and the QFilter of the rows. */
    public void buildFilter(boolean ignoreEmpty) {
        StringBuilder sb = new StringBuilder();
        QFilter all = null;
        for (int i = 0; i < filterObject.getFilterRows().size(); i++) {
            FilterRow fr = filterObject.getFilterRows().get(i);
            SimpleFilterRow r = fr.getSimpleFilterRow();
            CompareTypeEnum ct = CompareTypeEnum.getById(r.getCompareType());
            List<Object> values = r.getValue().stream().map(FilterValue::getValue).collect(Collectors.toList());
            if (i > 0) {
                sb.append("1".equals(filterObject.getFilterRows().get(i - 1).getSimpleFilterRow().getLogic()) ? " 或者 " : " 并且 ");
            }
            sb.append(r.getLeftBracket() == null ? "" : r.getLeftBracket());
            sb.append(fr.getFilterField().getCaption()).append(' ').append(ct == null ? r.getCompareType() : ct.getName());
            if (!values.isEmpty()) {
                sb.append(' ').append(values.stream().map(String::valueOf).collect(Collectors.joining(",")));
            }
            sb.append(r.getRightBracket() == null ? "" : r.getRightBracket());
            QFilter q = toQFilter(r.getFieldName(), ct, values);
            if (q != null) {
                if (all == null) {
                    all = q;
                } else if (i > 0 && "1".equals(filterObject.getFilterRows().get(i - 1).getSimpleFilterRow().getLogic())) {
                    all = all.or(q);
                } else {
                    all = all.and(q);
                }
            }
        }
        filterObject.setFilter(sb.toString());
        filterObject.setQFilter(all);
    }

    static QFilter toQFilter(String field, CompareTypeEnum ct, List<Object> values) {
        if (ct == null || field == null) {
            return null;
        }
        Object v = values.isEmpty() ? null : values.get(0);
        switch (ct) {
            case IN:
            case NOTIN:
                return new QFilter(field, ct.getQcp(), new ArrayList<>(values));
            case CONTAINS:
            case NOTCONTAINS:
                return new QFilter(field, ct.getQcp(), "%" + v + "%");
            case STARTWITH:
                return new QFilter(field, ct.getQcp(), v + "%");
            case ENDWITH:
                return new QFilter(field, ct.getQcp(), "%" + v);
            case ISNULL:
                return new QFilter(field, "=", "");
            default:
                return new QFilter(field, ct.getQcp(), v);
        }
    }

    private Map<String, String> captions() {
        Map<String, String> m = new java.util.HashMap<>();
        if (type != null) {
            for (Map<String, Object> c : new EntityTypeUtil().getFilterColumns(type)) {
                m.put((String) c.get("fieldName"), (String) c.get("fieldCaption"));
            }
        }
        return m;
    }
}
