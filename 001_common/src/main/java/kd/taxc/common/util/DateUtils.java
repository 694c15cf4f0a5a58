/*
 * Formats and parses Date values, and derives day, month, quarter and year boundaries and interval
 * relations from them. Parsing is strict: a pattern matches only if a non-lenient SimpleDateFormat
 * reads the whole trimmed string. The any-format parser tries a fixed pattern list in order and
 * keeps the first match. Boundary and add methods copy the date into a default-zone Calendar, set
 * or add fields, and truncTime zeroes the time of day. Nearly every method returns null or false
 * for a null date, but the year, month and day getters and getDayDiff expect non-null dates.
 */
package kd.taxc.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 日期工具类
 */
public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    /**
     * 中文格式：日
     */
    public static final String DD_CHINESE = "dd日";
    /**
     * 中文格式：月日
     */
    public static final String MMDD_CHINESE = "MM月dd日";

    /**
     * 解析时尝试的格式
     */
    private static final String[] PATTERNS = {YYYY_MM_DD_HH_MM_SS, "yyyy-MM-dd HH:mm", YYYY_MM_DD, "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy年MM月dd日", "yyyy-MM", "yyyyMM", "yyyy年MM月", "yyyy"};

    private DateUtils() {
    }

    /**
     * 按yyyy-MM-dd格式化
     */
    public static String format(Date date) {
        // Single-argument form; the day-only pattern drops the time, so 2024-03-05 14:30 becomes
        // "2024-03-05".
        return format(date, YYYY_MM_DD);
    }

    /**
     * 按指定格式格式化，日期为空时返回null
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A blank pattern falls back to yyyy-MM-dd. A new SimpleDateFormat is built on each call,
        // so no formatter instance is shared between threads.
        return new SimpleDateFormat(StringUtils.isBlank(pattern) ? YYYY_MM_DD : pattern).format(date);
    }

    /**
     * 字符串转日期：支持yyyy-MM-dd、yyyy-MM-dd HH:mm:ss等常用格式，无法解析时返回null
     */
    public static Date stringToDate(String str) {
        // Same as stringToDateInAnyFormat, so the input may be in any of the PATTERNS shapes, not
        // only yyyy-MM-dd.
        return stringToDateInAnyFormat(str);
    }

    /**
     * 按指定格式把字符串转为日期，无法解析时返回null
     */
    public static Date stringToDate(String str, String pattern) {
        if (StringUtils.isBlank(str)) {
            return null;
        }
        // The pattern falls back to yyyy-MM-dd exactly as format does, so trunc round-trips when
        // both get a blank pattern.
        SimpleDateFormat format = new SimpleDateFormat(StringUtils.isBlank(pattern) ? YYYY_MM_DD : pattern);
        // Non-lenient parsing rejects out-of-range fields: "2024-02-30" fails instead of rolling
        // over to 1 March.
        format.setLenient(false);
        String value = str.trim();
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value, position);
        // parse stops at the first character it cannot use, so a full match needs the index to
        // reach the end. With yyyy-MM-dd, "2024-01-05x" stops at 10 of 11 characters and yields
        // null. A failed parse leaves the index at 0, and the string is not blank, so a null date
        // never passes this check.
        return position.getIndex() == value.length() ? date : null;
    }

    /**
     * 按指定格式把字符串转为日期
     */
    public static Date stringToDate2(String str, String pattern) {
        // Same behaviour as the two-argument stringToDate.
        return stringToDate(str, pattern);
    }

    /**
     * 依次按常用格式尝试解析字符串
     */
    public static Date stringToDateInAnyFormat(String str) {
        if (StringUtils.isBlank(str)) {
            return null;
        }
        // Trimmed once here, although stringToDate trims again.
        String value = str.trim();
        // Order matters: longer shapes come first, so "2024-01-05" fails the two time patterns and
        // then matches yyyy-MM-dd as midnight. Because trailing text is rejected, a shorter
        // pattern can never steal a prefix of a longer value.
        for (String pattern : PATTERNS) {
            Date date = stringToDate(value, pattern);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    /**
     * 按格式截断日期，如yyyy-MM-dd去掉时分秒
     */
    public static Date trunc(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // Formats and then re-parses with the same pattern, so fields the pattern lacks reset to
        // their defaults. For example, 2024-03-05 14:30 with "yyyy-MM" becomes "2024-03", which
        // parses as 2024-03-01 00:00. A pattern whose text the strict parser cannot read back
        // yields null.
        return stringToDate(format(date, pattern), pattern);
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /**
     * Calendar.add carries into larger fields and clamps the day. Adding one month to 31 January
     * gives the last day of February; adding -1 day to 1 March gives the last day of February.
     */
    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * 当天零点
     */
    public static Date getDayFirst(Date date) {
        // Keeps the date and sets the time to 00:00:00.000 in the default time zone.
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        truncTime(calendar);
        return calendar.getTime();
    }

    /**
     * 当天23:59:59
     */
    public static Date getDayLast(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        // Milliseconds are zeroed, so the result is exactly 23:59:59.000 of the same day.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static void truncTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Calendar YEAR in the default zone; the date must not be null.
     */
    public static int getYearOfDate(Date date) {
        return get(date, Calendar.YEAR);
    }

    /**
     * 月份（1-12）
     */
    public static int getMonthOfDate(Date date) {
        // Calendar months are zero-based (January is 0), hence the +1.
        return get(date, Calendar.MONTH) + 1;
    }

    /**
     * 日（1-31）
     */
    public static int getDayOfDate(Date date) {
        return get(date, Calendar.DAY_OF_MONTH);
    }

    private static int get(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }

    /**
     * 相差天数（end - start），按自然日计算
     */
    public static int getDayDiff(Date start, Date end) {
        // Both ends are moved to midnight first, so times of day do not count: 2024-01-01 23:00 to
        // 2024-01-02 01:00 gives 1. A null argument throws, because getDayFirst returns null.
        long diff = getDayFirst(end).getTime() - getDayFirst(start).getTime();
        // Rounding absorbs days of 23 or 25 hours at daylight-saving changes. The result is
        // negative when end is before start.
        return (int) Math.round(diff / (24D * 60 * 60 * 1000));
    }

    /**
     * 当月第一天零点
     */
    public static Date getFirstDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Sets day 1 of the same month and year; truncTime then zeroes the clock.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        truncTime(calendar);
        return calendar.getTime();
    }

    /**
     * 当月最后一天零点
     */
    public static Date getLastDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // getActualMaximum gives the real length of that month: 29 for February 2024 and 30 for
        // April.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        truncTime(calendar);
        return calendar.getTime();
    }

    /**
     * 当月最后一天23:59:59
     */
    public static Date getLastDateOfMonth1(Date date) {
        // Last day of the month at midnight, then moved to 23:59:59.000 of that day; null stays
        // null.
        return getDayLast(getLastDateOfMonth(date));
    }

    public static String getFirstDateOfMonthStr(Date date, String pattern) {
        // Null date gives null, and a blank pattern gives yyyy-MM-dd text.
        return format(getFirstDateOfMonth(date), pattern);
    }

    public static String getLastDateOfMonthStr(Date date, String pattern) {
        return format(getLastDateOfMonth(date), pattern);
    }

    /**
     * 所在季度第一天
     */
    public static Date getFirstDateOfSeason(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Zero-based month, so quarters start at months 0, 3, 6 and 9.
        int month = calendar.get(Calendar.MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // month - month % 3 rounds down to the quarter start. August (7) gives 7 - 1 = 6, which is
        // July. Day 1 is set together with it, so the result is the 1st of that month.
        calendar.set(Calendar.MONTH, month - month % 3);
        truncTime(calendar);
        return calendar.getTime();
    }

    /**
     * 所在季度最后一天
     */
    public static Date getLastDateOfSeason(Date date) {
        // First day of the quarter plus two months is the 1st of its last month, and its last day
        // is taken at midnight. For 15 August: 1 July, then 1 September, then 30 September. A null
        // date stays null at each step.
        return getLastDateOfMonth(addMonth(getFirstDateOfSeason(date), 2));
    }

    /**
     * 所在年度第一天
     */
    public static Date getFirstDateOfYear(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Sets 1 January of the same year; a year always has that day, so no clamping is needed.
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        truncTime(calendar);
        return calendar.getTime();
    }

    /**
     * 所在年度最后一天
     */
    public static Date getLastDateOfYear(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        // December always has 31 days, so the day is set directly, at midnight.
        calendar.set(Calendar.DAY_OF_MONTH, 31);
        truncTime(calendar);
        return calendar.getTime();
    }

    /**
     * 判断时间是否在[startTime, endTime]内，起止为空视为不限
     */
    public static boolean isEffectiveDate(Date nowTime, Date startTime, Date endTime) {
        if (nowTime == null) {
            return false;
        }
        // Both bounds are inclusive: a time equal to startTime is not before it and passes, and
        // one equal to endTime is not after it. A null bound does not limit that side.
        if (startTime != null && nowTime.before(startTime)) {
            return false;
        }
        return endTime == null || !nowTime.after(endTime);
    }

    /**
     * 判断区间[startDate, endDate]是否完全落在区间[validFrom, validTo]内，起止为空视为不限
     */
    public static boolean isEffectiveDate(Date startDate, Date endDate, Date validFrom, Date validTo) {
        // Once validFrom is set, a checked interval with a null start counts as unbounded, so it
        // cannot lie inside and fails.
        if (validFrom != null && (startDate == null || startDate.before(validFrom))) {
            return false;
        }
        // Likewise, a null endDate fails whenever validTo is set. Equal end points count as
        // inside.
        return validTo == null || (endDate != null && !endDate.after(validTo));
    }

    /**
     * 判断两个时间区间是否互不重叠（不重叠返回true），结束时间为空视为不限
     */
    public static boolean checkTimeRepeat(Date existStart, Date existEnd, Date currentStart, Date currentEnd) {
        // True means the two intervals share no instant. Touching intervals, where one ends at the
        // same instant the other begins, overlap and give false.
        return getIntersectionDate(existStart, existEnd, currentStart, currentEnd) == null;
    }

    /**
     * 求两个时间区间的交集，无交集返回null；起止为空视为不限
     *
     * @return [交集起, 交集止]
     */
    public static Date[] getIntersectionDate(Date begin1, Date end1, Date begin2, Date end2) {
        // The later of the two starts; a null start does not limit its side, so the other start is
        // used, and both null gives null.
        Date begin = begin1 == null ? begin2 : (begin2 == null ? begin1 : (begin1.after(begin2) ? begin1 : begin2));
        // The earlier of the two ends, with the same null handling. For [Jan 1, Mar 31] and [Feb
        // 1, null], the result is [Feb 1, Mar 31].
        Date end = end1 == null ? end2 : (end2 == null ? end1 : (end1.before(end2) ? end1 : end2));
        // Only an empty intersection returns null. Equal begin and end still form a one-instant
        // intersection, and an open side returns null inside the array.
        if (begin != null && end != null && begin.after(end)) {
            return null;
        }
        return new Date[]{begin, end};
    }
}
