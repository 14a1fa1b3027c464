/*
 * How the deal rate of a lifecycle operation is worked out (tm_forexfwd_init operateentity
 * calcmethod_op, tm_businessbill exratecalmtd). The stored value is the constant's name.
 */
package kd.tmc.tm.common.enums;

public enum ExRateCalMethodEnum {
    // 即期汇率
    Rate,
    // 原合约汇率-远期点
    SrcMinusFwdPips,
    // 原合约汇率+掉期点
    SrcPlusSwapPips,
    // 原合约汇率-掉期点
    SrcMinusSwapPips,
    // 先平仓+再开仓
    RatePlusFwdPips;

    public String getValue() {
        return name();
    }
}
