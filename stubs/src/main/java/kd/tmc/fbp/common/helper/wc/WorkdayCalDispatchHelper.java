/*
 * Stand-in for the treasury base library's work-calendar dispatcher: instead of the calendar
 * service it loads the chosen calendars from the stand-in forms tbd_workingplan (calendar type
 * WORKING_PLAN) or tbd_workcalendar (any other type) and tells whether a date is a working day of
 * them, that is a day none of them lists among its holiday rows.
 */
package kd.tmc.fbp.common.helper.wc;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.CalendarTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;

public class WorkdayCalDispatchHelper {
    private static final String DAY = "yyyy-MM-dd";

    public static boolean isOnWorkCalendar(String calendarType, Long[] ids, Date date) {
        String form = CalendarTypeEnum.WORKING_PLAN.getValue().equals(calendarType) ? "tbd_workingplan" : "tbd_workcalendar";
        for (Long id : ids) {
            DynamicObject calendar = BusinessDataServiceHelper.loadSingle(id, form);
            if (calendar == null) {
                continue;
            }
            for (DynamicObject row : calendar.getDynamicObjectCollection("holidays")) {
                if (row.getDate("holiday") != null && DateUtils.formatString(row.getDate("holiday"), DAY).equals(DateUtils.formatString(date, DAY))) {
                    return false;
                }
            }
        }
        return true;
    }
}
