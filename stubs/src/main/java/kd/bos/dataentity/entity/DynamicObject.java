/*
 * Stand-in for the platform's data entity: a bill, an entry row or a query row, typed by its form's
 * stand-in metadata. Getting or setting a name that the type does not hold throws, as the platform
 * does; names are matched without regard to case. Fields start at the platform's defaults. A
 * reference is kept as the target's id (or the object given) and read back as the target loaded
 * from the in-memory store, or null; a reference that may point to several forms (entity "a,b")
 * finds its target in the form that holds the id. "ref.id" and "ref.field" paths are followed
 * through references.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataStore;
import kd.bos.host.Values;

/**
 * Keeps a data entity's field values in a map, each filled at construction with a default set by
 * its property type. A reference is stored as an id and resolved through DataStore when it is
 * first read; the loaded object then replaces the id. A dotted name such as "ref.field" is
 * followed through a single reference.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) property;
            values.put(p.getName(), defaultValue(p));
        }
    }

    private Object defaultValue(DynamicProperty p) {
        switch (p.getType()) {
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "text":
                return "";
            case "entry":
            case "mulref":
                return new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this);
            default:
                return null;
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    private DynamicProperty property(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            throw new KDBizException(String.format("Property %s does not exist in %s.", name, type.getName()));
        }
        return (DynamicProperty) p;
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            return read((DynamicProperty) p);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicProperty head = property(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if ("ref".equals(head.getType())) {
                Object raw = values.get(head.getName());
                if ("id".equalsIgnoreCase(rest) && raw != null) {
                    return raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
                }
                DynamicObject target = (DynamicObject) read(head);
                return target == null ? null : target.get(rest);
            }
        }
        throw new KDBizException(String.format("Property %s does not exist in %s.", name, type.getName()));
    }

    private Object read(DynamicProperty p) {
        Object raw = values.get(p.getName());
        if ("ref".equals(p.getType()) && raw != null && !(raw instanceof DynamicObject)) {
            DynamicObject target = null;
            for (String form : p.getEntity().split(",")) {
                target = target != null ? target : DataStore.loadSingle(form.trim(), raw);
            }
            if (target != null) {
                values.put(p.getName(), target);
            }
            return target;
        }
        return raw;
    }

    /** The stored value as it is, a reference as its id or object: the stand-in store's own access. */
    public Object getRawValue(String name) {
        return values.get(property(name).getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            int dot = name.indexOf('.');
            DynamicProperty head = dot > 0 ? property(name.substring(0, dot)) : property(name);
            String rest = name.substring(dot + 1);
            if ("ref".equals(head.getType()) && "id".equalsIgnoreCase(rest)) {
                set(head.getName(), value);
            } else if ("ref".equals(head.getType()) && getDynamicObject(head.getName()) != null) {
                getDynamicObject(head.getName()).set(rest, value);
            } else {
                throw new KDBizException(String.format("Property %s does not exist in %s.", name, type.getName()));
            }
            return;
        }
        DynamicProperty property = (DynamicProperty) p;
        if ("entry".equals(property.getType()) || "mulref".equals(property.getType())) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(property.getName());
            rows.clear();
            if (value != null) {
                rows.addAll((DynamicObjectCollection) value);
            }
            return;
        }
        values.put(property.getName(), Values.convert(property.getType(), value));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof String ? (String) v : String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? Values.toLong(((DynamicObject) v).getPkValue()) : Values.toLong(v);
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : (BigDecimal) Values.convert("decimal", v);
    }

    public Date getDate(String name) {
        return (Date) Values.convert("date", get(name));
    }

    public boolean getBoolean(String name) {
        return (Boolean) Values.convert("boolean", get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public Object getPkValue() {
        return containsProperty("id") ? get("id") : null;
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
