/*
 * Stand-in for the treasury base library's trade direction of a trade bill: buy or sell. The value
 * is the literal the code compares a trade's tradedirect with.
 */
package kd.tmc.fbp.common.enums;

public enum TradeDirectionEnum {
    buy, sell;

    public String getValue() {
        return name();
    }
}
