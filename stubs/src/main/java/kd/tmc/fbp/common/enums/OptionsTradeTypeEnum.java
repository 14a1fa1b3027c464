/*
 * Stand-in for the treasury base library's option trade type of an option trade bill: call or
 * put. The value is the constant's name.
 */
package kd.tmc.fbp.common.enums;

public enum OptionsTradeTypeEnum {
    call, put;

    public String getValue() {
        return name();
    }
}
