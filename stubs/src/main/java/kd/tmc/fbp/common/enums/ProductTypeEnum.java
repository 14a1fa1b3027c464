/*
 * Stand-in for the treasury base library's product types. Each constant is a row of the stand-in
 * product type form tbd_tradetype: getId is the row's id as text, getValue its number, and
 * getEntity the trade form that holds the product's trade bills.
 */
package kd.tmc.fbp.common.enums;

public enum ProductTypeEnum {
    FOREXSPOT("901", "tm_forex"),
    FOREXFORWARD("902", "tm_forex_forward"),
    FOREXSWAPS("903", "tm_forex_swaps"),
    FOREXOPTION("904", "tm_forex_options"),
    STRUCTDEPOSIT("905", "tm_structdeposit"),
    FORWRATEAGREE("906", "tm_forwrateagree");

    private final String id;
    private final String entity;

    ProductTypeEnum(String id, String entity) {
        this.id = id;
        this.entity = entity;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return name();
    }

    public String getEntity() {
        return entity;
    }

    public static ProductTypeEnum getEnumByValue(String value) {
        for (ProductTypeEnum type : values()) {
            if (type.getValue().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
