/*
 * Stand-in for the treasury base library's mark-price kinds of a structured deposit
 * (tm_structdeposit markprice): ctu_price is continuous observation, spec_point a price at a
 * given time. The value is the constant's name.
 */
package kd.tmc.fbp.common.enums;

public enum MarkPriceEnum {
    ctu_price, spec_point;

    public String getValue() {
        return name();
    }
}
