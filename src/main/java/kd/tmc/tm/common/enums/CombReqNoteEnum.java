/*
 * The products of a combined request note (tm_combreqnote), which holds them in the same entries
 * as tm_reqnote. For each product: the entry, the entry field that keeps the id of the trade bill
 * made from a row, and the product type, whose number and trade form find the constant.
 */
package kd.tmc.tm.common.enums;

import kd.tmc.fbp.common.enums.ProductTypeEnum;

public enum CombReqNoteEnum {
    FOREXSPOT(ProductTypeEnum.FOREXSPOT, "spotinfo", "spbizbillid"),
    FOREXFORWARD(ProductTypeEnum.FOREXFORWARD, "forwardinfo", "fobizbillid"),
    FOREXSWAPS(ProductTypeEnum.FOREXSWAPS, "swapsinfo", "swbizbillid"),
    FOREXOPTION(ProductTypeEnum.FOREXOPTION, "optionsinfo", "opbizbillid");

    private final ProductTypeEnum productType;
    private final String entryName;
    private final String billIdName;

    CombReqNoteEnum(ProductTypeEnum productType, String entryName, String billIdName) {
        this.productType = productType;
        this.entryName = entryName;
        this.billIdName = billIdName;
    }

    public ProductTypeEnum getProductType() {
        return productType;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getBillIdName() {
        return billIdName;
    }

    /** The constant of the product type with this number, or null. */
    public static CombReqNoteEnum getByProductType(String number) {
        for (CombReqNoteEnum note : values()) {
            if (note.productType.getValue().equals(number)) {
                return note;
            }
        }
        return null;
    }

    /** The constant whose trades are bills of this form, or null. */
    public static CombReqNoteEnum getByBillType(String entityName) {
        for (CombReqNoteEnum note : values()) {
            if (note.productType.getEntity().equals(entityName)) {
                return note;
            }
        }
        return null;
    }
}
