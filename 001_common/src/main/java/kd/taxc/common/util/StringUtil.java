/*
 * Provides null-safe string checks and comparisons, a numeric-format test and a joiner.
 */
package kd.taxc.common.util;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 字符串工具类
 */
public class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !isEmpty(str);
    }

    /**
     * Unlike isEmpty, this counts whitespace-only text such as " " as blank.
     */
    public static boolean isBlank(CharSequence str) {
        return str == null || str.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence str) {
        return !isBlank(str);
    }

    public static boolean equals(String str1, String str2) {
        return Objects.equals(str1, str2);
    }

    public static boolean equalsIgnoreCase(String str1, String str2) {
        // Two nulls are equal; null against any string is not.
        return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
    }

    /**
     * 是否为数值（可带正负号及小数点，如 0、-5、12.50）
     */
    public static boolean isNumeric(String str) {
        if (isEmpty(str)) {
            return false;
        }
        // After trimming, "12.", ".5" and " -3 " are accepted, while "+", "1e5" and "1,000" are
        // rejected.
        return str.trim().matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");
    }

    /**
     * 用分隔符连接集合元素，null元素按空串处理
     */
    public static String join(Collection<?> values, String separator) {
        // A null collection gives null, not an empty string. A null separator joins with nothing,
        // and [a, null, b] joined with "," gives "a,,b".
        if (values == null) {
            return null;
        }
        return values.stream().map(v -> v == null ? "" : v.toString())
                .collect(Collectors.joining(separator == null ? "" : separator));
    }
}
