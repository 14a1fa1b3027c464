/*
 * Kind of a swap (tm_rateswap rateswaptype): currency is a currency swap. The stored value is the
 * constant's name.
 */
package kd.tmc.tm.common.enums;

public enum SwapTypeEnum {
    currency;

    public String getValue() {
        return name();
    }
}
