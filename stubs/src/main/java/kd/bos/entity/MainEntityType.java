/*
 * Stand-in for the platform's form type: the header type of a form, built from the stand-in
 * metadata.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, String caption) {
        super(name, caption);
    }
}
