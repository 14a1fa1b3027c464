/*
 * Stand-in for the platform's form type: the header type of a form, built from the stand-in
 * metadata, with all its fields (header and entry fields) by name.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name, String caption) {
        super(name, caption);
    }

    /** Every field of the form by name: the header's and its entries'. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            fields.put(p.getName(), p);
            if (p instanceof EntryProp && "entry".equals(((EntryProp) p).getType())) {
                ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties().forEach(f -> fields.putIfAbsent(f.getName(), f));
            }
        }
        return fields;
    }
}
