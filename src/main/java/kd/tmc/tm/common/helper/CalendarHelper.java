/*
 * Gives the calendars that decide a bill's working days: its working plans when its calendartype
 * is the working-plan type, otherwise its work calendars. The rows are those of the bill's
 * multi-reference field, each holding the calendar in fbasedataid.
 */
package kd.tmc.tm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.CalendarTypeEnum;

public class CalendarHelper {

    public static DynamicObjectCollection get(DynamicObject bill) {
        return get(bill, "workcalendar", "workingplan");
    }

    public static DynamicObjectCollection get(DynamicObject bill, String workCalendarProp, String workingPlanProp) {
        boolean plan = CalendarTypeEnum.WORKING_PLAN.getValue().equals(bill.getString("calendartype"));
        return bill.getDynamicObjectCollection(plan ? workingPlanProp : workCalendarProp);
    }
}
