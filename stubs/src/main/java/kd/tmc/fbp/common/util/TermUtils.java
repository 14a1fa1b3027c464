/*
 * Stand-in for the treasury base library's term utilities: the date a term such as "1d", "2w",
 * "3m" or "1y" after a base date, done with java.util.Calendar.
 */
package kd.tmc.fbp.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TermUtils {

    public static Date getNextDateByBaseDate4ymd(String term, Date baseDate) {
        String t = term.trim().toLowerCase(Locale.ROOT);
        int n = Integer.parseInt(t.substring(0, t.length() - 1));
        int field;
        switch (t.charAt(t.length() - 1)) {
            case 'y':
                field = Calendar.YEAR;
                break;
            case 'm':
                field = Calendar.MONTH;
                break;
            case 'w':
                field = Calendar.WEEK_OF_YEAR;
                break;
            default:
                field = Calendar.DAY_OF_MONTH;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(baseDate);
        c.add(field, n);
        return c.getTime();
    }
}
