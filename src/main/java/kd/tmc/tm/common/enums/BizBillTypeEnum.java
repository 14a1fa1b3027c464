/*
 * Bill types of the lifecycle business bills: getId is the id of the type's bos_billtype row.
 */
package kd.tmc.tm.common.enums;

public enum BizBillTypeEnum {
    maudate("9101"),
    defer("9102"),
    f_flat("9103"),
    expiredey("9104"),
    bdelivery("9105"),
    rateswap_rate("9106"),
    rateswap_pay("9107");

    private final String id;

    BizBillTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
