/*
 * Delivery way of a forward or option trade (deliveryway). non_deliverable is the non-deliverable
 * way, which settles only the difference in a settlement currency. The stored value is the
 * constant's name.
 */
package kd.tmc.tm.common.enums;

public enum DeliveryWayEnum {
    non_deliverable;

    public String getValue() {
        return name();
    }

    public static boolean isNonDeliverable(String value) {
        return non_deliverable.getValue().equals(value);
    }
}
