/*
 * Stand-in for the platform's amount field: a decimal field that the stand-in metadata marks with
 * "amount": true.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class AmountProp extends DynamicProperty {
    public AmountProp(String name, String caption) {
        super(name, "decimal", null, caption);
    }
}
