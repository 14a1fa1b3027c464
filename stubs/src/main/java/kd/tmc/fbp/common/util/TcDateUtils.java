/*
 * Stand-in for the treasury base library's trade date utilities: today, a date without its time,
 * a date some days later or earlier, and the term between two dates, done with
 * java.util.Calendar.
 */
package kd.tmc.fbp.common.util;

import java.util.Calendar;
import java.util.Date;

public class TcDateUtils {

    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date getNextDay(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** The term from start to end in whole years, months and days, such as "1y2m3d" or "3m" ("0d" for none). */
    public static String getDiffYMD(Date start, Date end) {
        Calendar from = Calendar.getInstance();
        from.setTime(truncateDate(start));
        Calendar to = Calendar.getInstance();
        to.setTime(truncateDate(end));
        int months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12 + to.get(Calendar.MONTH) - from.get(Calendar.MONTH);
        Calendar mark = (Calendar) from.clone();
        mark.add(Calendar.MONTH, months);
        if (mark.after(to)) {
            months--;
            mark = (Calendar) from.clone();
            mark.add(Calendar.MONTH, months);
        }
        long days = Math.round((to.getTimeInMillis() - mark.getTimeInMillis()) / 86400000.0);
        String term = (months / 12 > 0 ? months / 12 + "y" : "") + (months % 12 > 0 ? months % 12 + "m" : "") + (days > 0 ? days + "d" : "");
        return term.isEmpty() ? "0d" : term;
    }

    public static Date getLastDay(Date date, int days) {
        return getNextDay(date, -days);
    }
}
