/*
 * Stand-in for the treasury base library's day count bases: the value is the constant's name.
 * 30/360, actual days over 360 or 365, and actual days over the days of each calendar year.
 */
package kd.tmc.fbp.common.enums;

public enum BasisEnum {
    SIA_30_360, ACT_360, ACT_365, ACT_ACT;

    public String getValue() {
        return name();
    }

    /** The basis stored as value, or null. */
    public static BasisEnum getEnum(String value) {
        for (BasisEnum basis : values()) {
            if (basis.getValue().equals(value)) {
                return basis;
            }
        }
        return null;
    }
}
