/*
 * Stand-in for the treasury base library's bill status of trade bills; AUDIT sorts after SAVE and
 * SUBMIT.
 */
package kd.tmc.fbp.common.enums;

public enum TcBillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C"), SURVIVAL("D"), FINISH("E"), SETTLE_DONE("F");

    private final String value;

    TcBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
