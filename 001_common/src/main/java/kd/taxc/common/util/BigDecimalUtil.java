/*
 * Converts loosely typed values to BigDecimal and divides them with half-up rounding, treating
 * missing values as zero.
 */
package kd.taxc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值计算工具类
 */
public class BigDecimalUtil {

    private BigDecimalUtil() {
    }

    /**
     * 转为BigDecimal，空值或空串为0
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other types go through toString, so a Double 0.1 becomes exactly 0.1. A non-numeric
        // string such as "abc" throws NumberFormatException.
        String str = value.toString().trim();
        return str.isEmpty() ? BigDecimal.ZERO : new BigDecimal(str);
    }

    /**
     * value / divisor，按scale位四舍五入；除数为0时返回0
     */
    public static BigDecimal divideObject(Object value, Object divisor, int scale) {
        BigDecimal by = toBigDecimal(divisor);
        // signum detects zero at any scale, for example "0.00". For a non-zero divisor, 10 / 3
        // with scale 2 gives 3.33.
        if (by.signum() == 0) {
            return BigDecimal.ZERO.setScale(scale, RoundingMode.HALF_UP);
        }
        return toBigDecimal(value).divide(by, scale, RoundingMode.HALF_UP);
    }
}
