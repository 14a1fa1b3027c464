/*
 * Stand-in for the platform's query service: flat rows named as selected ("a.b" stays "a.b",
 * "x as y" gives y), a reference as its id, one row per entry row when an entry field is selected
 * (a bill without rows gives one row with empty entry fields, as a left join does), filtered and
 * ordered on the in-memory store.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.DataStore;
import kd.bos.host.Paths;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

/**
 * Filters, sorts and cuts bills from the in-memory store in Java, where the platform's query
 * service runs the query against the database; each selected column becomes an untyped property
 * named as selected.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String[]> columns = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String item : selectFields.split(",")) {
            if (item.trim().isEmpty()) {
                continue;
            }
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            String name = parts.length > 1 ? parts[1].trim() : parts[0].trim();
            columns.add(new String[]{parts[0].trim(), name});
            rowType.addProperty(new DynamicProperty(name, "any", null, name));
        }
        List<Object[]> hits = new ArrayList<>();
        for (DynamicObject bill : DataStore.rows(entityName)) {
            String entry = null;
            for (String[] column : columns) {
                entry = entry != null ? entry : Paths.entryOf(bill, column[0]);
            }
            for (Map<String, DynamicObject> bound : Paths.matchingRows(bill, entry, filters)) {
                hits.add(new Object[]{bill, bound});
            }
        }
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            // Order-by text is read here only as a path, an optional asc or desc and the
            // TO_DECIMAL wrapper; the platform passes it on to the database query.
            hits.sort((a, b) -> compareOrder(orderBys, a, b));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Object[] hit : hits) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] column : columns) {
                row.set(column[1], Paths.first((DynamicObject) hit[0], column[0], bound(hit)));
            }
            result.add(row);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> bound(Object[] hit) {
        return (Map<String, DynamicObject>) hit[1];
    }

    /** Compares two hits {bill, bound entry rows} by the order-by text ("path [asc|desc], TO_DECIMAL(path) ..."). */
    static int compareOrder(String orderBys, Object[] a, Object[] b) {
        for (String item : orderBys.split(",")) {
            String[] parts = item.trim().split("\\s+");
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            String path = parts[0];
            boolean decimal = path.toUpperCase().startsWith("TO_DECIMAL(");
            if (decimal) {
                path = path.substring(path.indexOf('(') + 1, path.lastIndexOf(')'));
            }
            Object x = Paths.first((DynamicObject) a[0], path, bound(a));
            Object y = Paths.first((DynamicObject) b[0], path, bound(b));
            int c = decimal ? Values.compare(new BigDecimal(String.valueOf(x)), new BigDecimal(String.valueOf(y))) : Values.compare(x, y);
            if (c != 0) {
                return desc ? -c : c;
            }
        }
        return 0;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        for (DynamicObject bill : DataStore.rows(entityName)) {
            if (Paths.matches(bill, filters)) {
                return true;
            }
        }
        return false;
    }

    public static boolean exists(String entityName, Object pk) {
        return DataStore.loadSingle(entityName, pk) != null;
    }
}
