/*
 * Stand-in for the treasury base library's data helper: loads, existence checks and new bills on
 * the stand-in platform's in-memory store.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Passes each load, cached load, existence check and new bill straight to the platform's helpers,
 * and generateMultiPropValue builds a multi-reference value by adding one row per given id to a
 * new collection of the field's row type, with the id set as that row's fbasedataid.
 */
public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBy);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /** The rows of a multi-reference field of the bill's form, one for each id given. */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject bill, String propName, Object[] ids) {
        EntryProp prop = (EntryProp) bill.getDataEntityType().getProperty(propName);
        DynamicObjectCollection rows = new DynamicObjectCollection(prop.getDynamicCollectionItemPropertyType(), null);
        for (Object id : ids) {
            rows.addNew().set("fbasedataid", id);
        }
        return rows;
    }
}
