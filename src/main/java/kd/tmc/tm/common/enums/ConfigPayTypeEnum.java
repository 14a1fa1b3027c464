/*
 * Planned pay date of a swap leg's interest (tm_rateswap paydatetype / recpaydatetype): forward
 * pays on the period's start (value) date; any other type pays on its end date. The stored value is
 * the constant's name.
 */
package kd.tmc.tm.common.enums;

public enum ConfigPayTypeEnum {
    forward;

    public String getValue() {
        return name();
    }
}
