// Stand-in for the Kingdee Cosmic platform class kd.bos.util.StringUtils (written from this project's calls).
package kd.bos.util;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
