/*
 * Renders a throwable and its full stack trace as text, or returns an empty string for null.
 */
package kd.taxc.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息工具类
 */
public class ThrowableHelper {

    private ThrowableHelper() {
    }

    /**
     * 异常及其堆栈转为字符串
     */
    public static String toString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        // Closing the PrintWriter in try-with-resources flushes it before the writer's text is
        // read.
        try (PrintWriter printWriter = new PrintWriter(writer)) {
            e.printStackTrace(printWriter);
        }
        return writer.toString();
    }
}
