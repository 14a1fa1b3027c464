/*
 * Stand-in for the treasury base library's trade business helper: counts working days on the
 * stand-in calendars (rows of a bill's work-calendar multi-reference; a working day is a day none
 * of the calendars lists among its holiday rows) instead of the calendar service, and year
 * fractions of the day count bases.
 */
package kd.tmc.fbp.common.helper.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.bean.tc.FreqPeriodListBean;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.TcDateUtils;

public class TradeBusinessHelper {

    /**
     * The year fraction from start to end under the day count basis: 30/360, actual days over 360
     * or 365 (also without a basis), or for ACT/ACT the days in each calendar year over that
     * year's days, added up.
     */
    public static BigDecimal getBaseBasis(Date start, Date end, BasisEnum basis, DynamicObject[] workCalendars, Object unused,
            PayFrequeEnum freq, FreqPeriodListBean periodList) {
        BigDecimal days = BigDecimal.valueOf(daysBetween(start, end));
        if (basis == BasisEnum.SIA_30_360) {
            Calendar a = Calendar.getInstance();
            a.setTime(start);
            Calendar b = Calendar.getInstance();
            b.setTime(end);
            int d1 = Math.min(a.get(Calendar.DAY_OF_MONTH), 30);
            int d2 = d1 == 30 ? Math.min(b.get(Calendar.DAY_OF_MONTH), 30) : b.get(Calendar.DAY_OF_MONTH);
            int n = 360 * (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) + 30 * (b.get(Calendar.MONTH) - a.get(Calendar.MONTH)) + d2 - d1;
            return BigDecimal.valueOf(n).divide(BigDecimal.valueOf(360), 10, RoundingMode.HALF_UP);
        }
        if (basis == BasisEnum.ACT_360) {
            return days.divide(BigDecimal.valueOf(360), 10, RoundingMode.HALF_UP);
        }
        if (basis == BasisEnum.ACT_ACT) {
            BigDecimal fraction = BigDecimal.ZERO;
            Calendar year = Calendar.getInstance();
            for (Date from = start; from.before(end); ) {
                year.setTime(from);
                int yearDays = year.getActualMaximum(Calendar.DAY_OF_YEAR);
                year.set(year.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1);
                Date to = year.getTime().before(end) ? year.getTime() : end;
                fraction = fraction.add(BigDecimal.valueOf(daysBetween(from, to)).divide(BigDecimal.valueOf(yearDays), 10, RoundingMode.HALF_UP));
                from = to;
            }
            return fraction;
        }
        return days.divide(BigDecimal.valueOf(365), 10, RoundingMode.HALF_UP);
    }

    private static long daysBetween(Date start, Date end) {
        return Math.round((end.getTime() - start.getTime()) / 86400000.0);
    }

    /** The date n working days after the date (before it when n is negative). */
    public static Date callSettleDelayDate(DynamicObjectCollection workCalendars, Date date, int n) {
        Date day = date;
        for (int left = Math.abs(n); left > 0; ) {
            day = TcDateUtils.getNextDay(day, n > 0 ? 1 : -1);
            if (isWorkday(workCalendars, day)) {
                left--;
            }
        }
        return day;
    }

    /** The date n working days after the date, then adjusted as callAdjustSettleDate does. */
    public static Date callDelayAdjustSettleDate(DynamicObjectCollection workCalendars, Date date, int n, AdjustMethodEnum adjustMethod) {
        return callAdjustSettleDate(workCalendars, callSettleDelayDate(workCalendars, date, n), adjustMethod);
    }

    /** The date, or, when it is not a working day, the working day after it (before it for backward). */
    public static Date callAdjustSettleDate(DynamicObjectCollection workCalendars, Date date, AdjustMethodEnum adjustMethod) {
        Date day = date;
        while (!isWorkday(workCalendars, day)) {
            day = TcDateUtils.getNextDay(day, adjustMethod == AdjustMethodEnum.backward ? -1 : 1);
        }
        return day;
    }

    private static boolean isWorkday(DynamicObjectCollection workCalendars, Date day) {
        if (workCalendars == null) {
            return true;
        }
        for (DynamicObject row : workCalendars) {
            DynamicObject calendar = row.getDynamicObject("fbasedataid");
            if (calendar == null) {
                continue;
            }
            for (DynamicObject holiday : calendar.getDynamicObjectCollection("holidays")) {
                if (holiday.getDate("holiday") != null && DateUtils.formatString(holiday.getDate("holiday"), "yyyy-MM-dd").equals(DateUtils.formatString(day, "yyyy-MM-dd"))) {
                    return false;
                }
            }
        }
        return true;
    }
}
