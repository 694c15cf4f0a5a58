// Stand-in for the Kingdee Cosmic platform class kd.bos.orm.query.QFilter (written from this project's calls).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A query condition "property compare value" with nested conditions joined by and/or. {@code and}/{@code or}
 * change this filter and return it. The whole reads as SQL would: "a and (b) or (c)", and binding tighter than or.
 * Compare types: =, !=, &lt;&gt;, &gt;, &lt;, &gt;=, &lt;=, in, not in, like, not like, is null, is not null.
 * The property is a path: "org.number" through references, "entryentity.taxtype.id" through entries.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    private static final Pattern EXPR = Pattern.compile(
            "^\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<|not\\s+like|like|not\\s+in|in|is\\s+not\\s+null|is\\s+null)\\s*(.*?)\\s*$",
            Pattern.CASE_INSENSITIVE);

    /** A filter from a simple expression "prop op value", values given as "?" taken from params in order. */
    public static QFilter of(String expression, Object... params) {
        Matcher m = EXPR.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        String op = m.group(2).replaceAll("\\s+", " ").toLowerCase();
        String lit = m.group(3);
        Object v;
        if ("?".equals(lit)) {
            v = params != null && params.length > 0 ? params[0] : null;
        } else if (lit.startsWith("'") && lit.endsWith("'") && lit.length() >= 2) {
            v = lit.substring(1, lit.length() - 1);
        } else if (lit.matches("-?\\d+")) {
            v = Long.valueOf(lit);
        } else if (lit.isEmpty()) {
            v = null;
        } else {
            v = lit;
        }
        return new QFilter(m.group(1), op, v);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The nested filters; with includeChild, also those nested inside them (depth first). */
    public List<QFilterNest> getNests(boolean includeChild) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            list.add(n);
            if (includeChild) {
                list.addAll(n.getFilter().getNests(true));
            }
        }
        return list;
    }

    public QFilter copy() {
        QFilter q = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            q.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
        }
        return q;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!cp.startsWith("is ")) {
            sb.append(' ');
            if (value instanceof String) {
                sb.append('\'').append(value).append('\'');
            } else if (value instanceof Collection) {
                sb.append(value);
            } else if (value instanceof Object[]) {
                sb.append(java.util.Arrays.toString((Object[]) value));
            } else {
                sb.append(value);
            }
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp().toUpperCase()).append(" (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    /** A filter joined to another by "and" or "or". */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public boolean isAnd() {
            return "and".equals(op);
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " (" + filter + ")";
        }
    }
}
