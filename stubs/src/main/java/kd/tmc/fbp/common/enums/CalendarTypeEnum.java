/*
 * Stand-in for the treasury base library's calendar types: whether a bill's working days come from
 * its working plans or from its work calendars. The value is the constant's name.
 */
package kd.tmc.fbp.common.enums;

public enum CalendarTypeEnum {
    WORKING_PLAN;

    public String getValue() {
        return name();
    }
}
