/*
 * Confirmation status of a business bill's profit and loss (tm_businessbill plconfirmstatus).
 * The stored value is the constant's name.
 */
package kd.tmc.tm.common.enums;

public enum PlConfirmStatusEnum {
    Confirmed;

    public String getValue() {
        return name();
    }
}
