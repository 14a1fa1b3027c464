/*
 * Rate type of a swap leg (tm_rateswap ratetype / recratetype): a fixed rate or a floating rate
 * that is reset from a reference rate. The stored value is the constant's name.
 */
package kd.tmc.tm.common.enums;

public enum RateTypeEnum {
    rate_fixed, rate_float;

    public String getValue() {
        return name();
    }
}
