/*
 * Stand-in for the platform's entity type utilities: the filter fields of a form, read from its
 * stand-in metadata (header fields by name, entry fields as "entry.field").
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {

    public List<FilterField> getFilterFields(MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>();
        for (IDataEntityProperty p : entityType.getProperties()) {
            if (p instanceof EntryProp && "entry".equals(((EntryProp) p).getType())) {
                for (IDataEntityProperty f : ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperties()) {
                    fields.add(new FilterField(p.getName() + "." + f.getName(), f.getName()));
                }
            } else {
                fields.add(new FilterField(p.getName(), p.getName()));
            }
        }
        return fields;
    }
}
