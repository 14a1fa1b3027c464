/*
 * Stand-in for the platform's field metadata: one field of a form or entry as the stand-in
 * metadata (metadata/<formid>.json) describes it, with its type and, for a reference, the form it
 * points to.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String type;
    private final String entity;
    private final LocaleString displayName;

    public DynamicProperty(String name, String type, String entity, String caption) {
        this.name = name;
        this.type = type;
        this.entity = entity;
        this.displayName = new LocaleString(caption == null ? name : caption);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    /** text, long, int, decimal, date, boolean, ref, mulref, entry, or any (a query row's column). */
    public String getType() {
        return type;
    }

    /** The form that a reference or a multi-reference points to. */
    public String getEntity() {
        return entity;
    }
}
