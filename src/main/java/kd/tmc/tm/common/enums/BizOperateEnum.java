/*
 * Lifecycle operations of a trade, as stored in tm_businessbill.operate, in the operateentity rows
 * of tm_forexfwd_init (operate_op) and in the tm_bizrecord timeline. The stored value is the
 * constant's name, since the rate-swap audit resolves it with valueOf.
 */
package kd.tmc.tm.common.enums;

public enum BizOperateEnum {
    expiredey("到期交割"),
    bdelivery("提前交割"),
    flat("平仓"),
    defer("展期"),
    defer_n("近端展期"),
    defer_f("远端展期"),
    maudate("提前"),
    maudate_n("近端提前"),
    maudate_f("远端提前"),
    ratecfg("利率确认"),
    interestpay("付息"),
    interestpayAll("全部付息"),
    capitalpay("还本");

    private final String name;

    BizOperateEnum(String name) {
        this.name = name;
    }

    public String getValue() {
        return name();
    }

    /** The display name of the operation stored as value, or null when no operation has it. */
    public static String getName(String value) {
        for (BizOperateEnum op : values()) {
            if (op.getValue().equals(value)) {
                return op.name;
            }
        }
        return null;
    }
}
