/*
 * Stand-in for the platform's tree entry property: an entry whose rows have a pid.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class TreeEntryProp extends EntryProp {
    public TreeEntryProp(String name, String caption, DynamicObjectType itemType) {
        super(name, "entry", null, caption, itemType);
    }
}
