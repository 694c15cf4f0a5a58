// Stand-in for the Kingdee Cosmic platform class kd.bos.org.utils.Utils (written from this project's calls).
package kd.bos.org.utils;

import java.util.Calendar;
import java.util.Date;

/** Dates of organisation records: today plus days (at midnight), and the open end date 2999-12-31. */
public class Utils {
    private Utils() {
    }

    public static Date getDate(int addDays) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, addDays);
        return c.getTime();
    }

    public static Date getEndDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2999, Calendar.DECEMBER, 31);
        return c.getTime();
    }
}
