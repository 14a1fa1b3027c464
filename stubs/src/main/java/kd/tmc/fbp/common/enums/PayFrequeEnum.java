/*
 * Stand-in for the treasury base library's payment frequencies (tm_rateswap payfrequency /
 * recpayfrequency): the value is the constant's name, and each frequency knows the months of one
 * period.
 */
package kd.tmc.fbp.common.enums;

public enum PayFrequeEnum {
    month(1), season(3), half_year(6), year(12);

    private final int months;

    PayFrequeEnum(int months) {
        this.months = months;
    }

    public int getMonths() {
        return months;
    }
}
