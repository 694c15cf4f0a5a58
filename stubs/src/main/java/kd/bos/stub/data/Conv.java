// Stand-in support for the Kingdee Cosmic platform data layer: value conversions shared by DynamicObject, Row and the store.
package kd.bos.stub.data;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Conv {
    private Conv() {
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Ref) {
            return toLong(((Ref) v).getId());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        if (s.indexOf('.') >= 0) {
            return new BigDecimal(s).longValue();
        }
        return Long.parseLong(s);
    }

    /** An id given as its text (as a page or a filter gives it) read back as Long; any other value as it is. */
    public static Object idValue(Object v) {
        return v instanceof String && ((String) v).matches("-?\\d+") ? Long.valueOf((String) v) : v;
    }

    public static Long toLongObj(Object v) {
        return v == null ? null : toLong(v);
    }

    public static int toInt(Object v) {
        return (int) toLong(v);
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(s);
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : String.valueOf(pk);
        }
        if (v instanceof Ref) {
            return String.valueOf(((Ref) v).getId());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return String.valueOf(v);
    }

    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof java.sql.Timestamp) {
            return new Date(((java.sql.Timestamp) v).getTime());
        }
        if (v instanceof java.sql.Date) {
            return new Date(((java.sql.Date) v).getTime());
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{1,2}")) {
            // JSON writes a time's milliseconds without trailing zeros
            s = (s + "00").substring(0, 23);
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd", "yyyy-MM"};
        for (String p : patterns) {
            try {
                java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(p);
                f.setLenient(false);
                if (s.length() == p.length()) {
                    return f.parse(s);
                }
            } catch (java.text.ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** Plain value used when comparing: references and data entities by their id, texts by their value. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Ref) {
            return ((Ref) v).getId();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
            return toDate(v);
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    private static boolean isNumeric(Object v) {
        return v instanceof Number;
    }

    private static boolean looksNumeric(String s) {
        return s.matches("-?\\d+(\\.\\d+)?");
    }

    /** Equality as a database compares: numbers by value, ids against their text form, booleans against 1/0. */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        Integer c = compareOrNull(a, b);
        if (c != null) {
            return c == 0;
        }
        return a.toString().equals(b.toString());
    }

    /** Order two values; null first. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        Integer c = compareOrNull(a, b);
        if (c != null) {
            return c;
        }
        return a.toString().compareTo(b.toString());
    }

    private static Integer compareOrNull(Object a, Object b) {
        if (a instanceof Boolean || b instanceof Boolean) {
            if (a instanceof Boolean && b instanceof Boolean) {
                return Boolean.compare((Boolean) a, (Boolean) b);
            }
            Object o = a instanceof Boolean ? b : a;
            boolean bv = a instanceof Boolean ? (Boolean) a : (Boolean) b;
            String s = o.toString().trim();
            boolean ov = "1".equals(s) || "true".equalsIgnoreCase(s);
            int r = Boolean.compare(ov, bv);
            return a instanceof Boolean ? -r : r;
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                Date da = toDate(a);
                Date db = toDate(b);
                return da.compareTo(db);
            } catch (RuntimeException e) {
                return null;
            }
        }
        if (isNumeric(a) || isNumeric(b)) {
            String sa = a.toString().trim();
            String sb = b.toString().trim();
            if ((isNumeric(a) || looksNumeric(sa)) && (isNumeric(b) || looksNumeric(sb))) {
                return new BigDecimal(sa).compareTo(new BigDecimal(sb));
            }
            return null;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            int r = ((Comparable) a).compareTo(b);
            return r;
        }
        return null;
    }

    /** True for null, a blank text, a zero id or an empty collection (used for "is null"). */
    public static boolean isEmptyValue(Object v) {
        v = plain(v);
        if (v == null) {
            return true;
        }
        if (v instanceof String) {
            return ((String) v).trim().isEmpty();
        }
        return false;
    }
}
