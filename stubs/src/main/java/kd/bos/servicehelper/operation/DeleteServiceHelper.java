/*
 * Stand-in for the platform's delete service: removes the matching bills from the in-memory store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Paths;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject bill : DataStore.rows(entityName)) {
            if (Paths.matches(bill, filters) && DataStore.delete(entityName, bill.getPkValue())) {
                count++;
            }
        }
        return count;
    }
}
