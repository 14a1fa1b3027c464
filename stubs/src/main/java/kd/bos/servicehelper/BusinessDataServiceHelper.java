/*
 * Stand-in for the platform's business data service: whole typed bills from the in-memory store
 * (copies; the selected fields are not needed, every field is loaded), in the order asked for.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;
import kd.bos.host.FormMetadata;
import kd.bos.host.Paths;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject bill : DataStore.rows(entityName)) {
            if (Paths.matches(bill, filters)) {
                bills.add(DataStore.copy(bill, null));
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            bills.sort((a, b) -> QueryServiceHelper.compareOrder(orderBy, new Object[]{a, null}, new Object[]{b, null}));
        }
        return bills.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = DataStore.loadSingle(type.getName(), pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.loadSingle(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return DataStore.loadSingle(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] bills = load(entityName, selectProperties, filters);
        return bills.length == 0 ? null : bills[0];
    }

    /**
     * This stub has no cache: both cache variants read the in-memory store directly, the same way
     * loadSingle does, whereas the platform serves these calls from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return DataStore.loadSingle(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return DataStore.loadSingle(entityName, pk);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(FormMetadata.getType(entityName));
    }
}
