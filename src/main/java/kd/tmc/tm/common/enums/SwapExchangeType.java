/*
 * How a swap's principal is exchanged (tm_rateswap initpriextype / endpriextype): Actual is a real
 * exchange of principal. The stored value is the constant's name.
 */
package kd.tmc.tm.common.enums;

public enum SwapExchangeType {
    Actual;

    public String getValue() {
        return name();
    }
}
