/*
 * Part of the stand-in platform: reads a field path ("field", "entry.field", "ref.field",
 * "mulref.fbasedataid.field") on a bill, the way the platform's queries and filters do. A
 * reference gives its id; an entry gives the values of all its rows, or of the one row that a
 * query or a filter has bound; an entry sub-field named bare is looked up in the bill's entries.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class Paths {
    private Paths() {
    }

    public static List<Object> values(DynamicObject bill, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        collect(bill, path.trim().split("\\."), 0, bound == null ? Collections.emptyMap() : bound, out);
        return out;
    }

    public static Object first(DynamicObject bill, String path, Map<String, DynamicObject> bound) {
        List<Object> values = values(bill, path, bound);
        return values.isEmpty() ? null : values.get(0);
    }

    /** The entry that a path goes through on a bill, or null. */
    public static String entryOf(DynamicObject bill, String path) {
        String head = path.trim().split("\\.")[0];
        IDataEntityProperty p = bill.getDataEntityType().getProperty(head);
        if (p == null) {
            EntryProp holder = holder(bill, head);
            return holder == null ? null : holder.getName().toLowerCase(Locale.ROOT);
        }
        String type = ((DynamicProperty) p).getType();
        return "entry".equals(type) || "mulref".equals(type) ? p.getName().toLowerCase(Locale.ROOT) : null;
    }

    /**
     * Whether a bill holds for the filters with one row bound for all their paths through the
     * first entry that they go through, as one row of the platform's join.
     */
    public static boolean matches(DynamicObject bill, QFilter[] filters) {
        String entry = null;
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            for (String path : filter == null ? Collections.<String>emptyList() : filter.getProperties()) {
                entry = entry != null ? entry : entryOf(bill, path);
            }
        }
        return !matchingRows(bill, entry, filters).isEmpty();
    }

    /**
     * The bindings of the entry's rows (no row when the entry is null or the bill has no rows, as
     * a left join gives) under which a bill holds for the filters.
     */
    public static List<Map<String, DynamicObject>> matchingRows(DynamicObject bill, String entry, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        if (entry != null) {
            rows.addAll(bill.getDynamicObjectCollection(entry));
        }
        if (rows.isEmpty()) {
            rows.add(null);
        }
        List<Map<String, DynamicObject>> hits = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, DynamicObject> bound = new HashMap<>();
            if (entry != null) {
                bound.put(entry, row);
            }
            if (matches(bill, filters, bound)) {
                hits.add(bound);
            }
        }
        return hits;
    }

    public static boolean matches(DynamicObject bill, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(bill, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static EntryProp holder(DynamicObject obj, String name) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(name) != null) {
                return (EntryProp) p;
            }
        }
        return null;
    }

    private static void collect(DynamicObject obj, String[] segs, int i, Map<String, DynamicObject> bound, List<Object> out) {
        if (obj == null) {
            return;
        }
        boolean last = i == segs.length - 1;
        DynamicProperty p = (DynamicProperty) obj.getDataEntityType().getProperty(segs[i]);
        if (p == null) {
            EntryProp holder = holder(obj, segs[i]);
            if (holder == null) {
                throw new KDBizException(String.format("Property %s does not exist in %s.", segs[i], obj.getDataEntityType().getName()));
            }
            for (DynamicObject row : rows(obj, holder, bound)) {
                collect(row, segs, i, bound, out);
            }
            return;
        }
        switch (p.getType()) {
            case "entry":
            case "mulref":
                for (DynamicObject row : rows(obj, p, bound)) {
                    if (last) {
                        out.add("mulref".equals(p.getType()) ? row.getRawValue("fbasedataid") : row);
                    } else {
                        collect(row, segs, i + 1, bound, out);
                    }
                }
                break;
            case "ref":
                Object raw = obj.getRawValue(p.getName());
                if (last || (i + 2 == segs.length && "id".equalsIgnoreCase(segs[i + 1]))) {
                    out.add(raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw);
                } else {
                    collect(obj.getDynamicObject(p.getName()), segs, i + 1, bound, out);
                }
                break;
            default:
                if (last) {
                    out.add(obj.get(p.getName()));
                }
        }
    }

    private static List<DynamicObject> rows(DynamicObject obj, DynamicProperty entry, Map<String, DynamicObject> bound) {
        String key = entry.getName().toLowerCase(Locale.ROOT);
        if (bound.containsKey(key)) {
            DynamicObject row = bound.get(key);
            return row == null ? Collections.emptyList() : Collections.singletonList(row);
        }
        return obj.getDynamicObjectCollection(entry.getName());
    }
}
