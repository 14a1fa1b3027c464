/*
 * Stand-in for the treasury base library's date utilities: today without its time, and a date
 * formatted with a pattern, done with java.util.Calendar and SimpleDateFormat.
 */
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static Date getCurrentDate() {
        return TcDateUtils.getCurrentDate();
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
