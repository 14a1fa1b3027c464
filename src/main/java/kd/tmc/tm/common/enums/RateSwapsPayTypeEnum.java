/*
 * How a swap leg pays its interest (tm_rateswap paytype / recpaytype): pay_stages pays in periods
 * of the leg's payment frequency; any other type pays once, at the end. The stored value is the
 * constant's name.
 */
package kd.tmc.tm.common.enums;

public enum RateSwapsPayTypeEnum {
    pay_stages;

    public String getValue() {
        return name();
    }
}
