/*
 * The products a request note (tm_reqnote) asks for. getNumber is the product type's number (the
 * note's producttype.number); each product keeps its rows in its own entry of the note and has its
 * own note entity.
 */
package kd.tmc.tm.common.enums;

import kd.tmc.fbp.common.enums.ProductTypeEnum;

public enum ReqNoteEnum {
    FOREXSPOT(ProductTypeEnum.FOREXSPOT, "spotinfo", "tm_reqnote_spot"),
    FOREXFORWARD(ProductTypeEnum.FOREXFORWARD, "forwardinfo", "tm_reqnote_forward"),
    FOREXSWAPS(ProductTypeEnum.FOREXSWAPS, "swapsinfo", "tm_reqnote_swaps"),
    FOREXOPTION(ProductTypeEnum.FOREXOPTION, "optionsinfo", "tm_reqnote_options");

    private final ProductTypeEnum productType;
    private final String entryName;
    private final String entity;

    ReqNoteEnum(ProductTypeEnum productType, String entryName, String entity) {
        this.productType = productType;
        this.entryName = entryName;
        this.entity = entity;
    }

    public String getNumber() {
        return productType.getValue();
    }

    /** The note's entry of the product with this number, or null. */
    public static String getEntryByNumber(String number) {
        ReqNoteEnum note = getByNumber(number);
        return note == null ? null : note.entryName;
    }

    /** The note entity of the product with this number, or null. */
    public static String getEnityByNumber(String number) {
        ReqNoteEnum note = getByNumber(number);
        return note == null ? null : note.entity;
    }

    private static ReqNoteEnum getByNumber(String number) {
        for (ReqNoteEnum note : values()) {
            if (note.getNumber().equals(number)) {
                return note;
            }
        }
        return null;
    }
}
