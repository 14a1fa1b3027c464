/*
 * Rejects an operation when a bill's in-memory modifytime no longer equals the value stored in the
 * database, which means the data changed after the bill was loaded. validate first checks that the
 * entity type has a modifytime property. It then reads id and modifytime for all bills in one
 * query, maps id to time, and compares each bill against that map.
 */
package kd.tmc.tm.business.validate.common;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class BillIsModifiedValidator extends AbstractTmcBizOppValidator {

    private static final String MODIFY_TIME = "modifytime";


    @Override
    public void validate(ExtendedDataEntity[] entities) throws KDException {
        // Both this property test and the query below use the first entity's type, so the check
        // relies on every entity in the batch sharing that type.
        if (!entities[0].getDataEntity().containsProperty(MODIFY_TIME)) {
            return;
        }
        DynamicObjectCollection dbBills = QueryServiceHelper.query(entities[0].getDataEntity().getDataEntityType().getName(),
                "id," + MODIFY_TIME,
                new QFilter[]{new QFilter("id", "in", Arrays.stream(entities).map(o -> o.getBillPkId()).collect(Collectors.toSet()))});
        // Database rows with a null modifytime are left out of the map, so the bills they belong
        // to are never flagged.
        Map<Long, Date> id2modifyTimeMap = new HashMap<>(2);
        for (DynamicObject dbBill : dbBills) {
            Date modifyTime = dbBill.getDate(MODIFY_TIME);
            if (modifyTime != null) {
                id2modifyTimeMap.put(dbBill.getLong("id"), modifyTime);
            }
        }
        for (ExtendedDataEntity data : entities) {
            DynamicObject bill = data.getDataEntity();
            Date modifyTime = bill.getDate(MODIFY_TIME);
            if (modifyTime != null) {
                Date dbModifyTime = id2modifyTimeMap.get(bill.getLong("id"));
                // Times are compared to the millisecond through getTime. For example, 10:00:00.000
                // in memory against 10:00:05.000 in the database raises the error. A bill whose id
                // has no map entry passes.
                if (dbModifyTime != null && modifyTime.getTime() != dbModifyTime.getTime()) {
                    this.addErrorMessage(data,
                            ResManager.loadKDString("该单据的数据已发生变化，请刷新后再试。",
                                    "BillIsModifiedValidator_0", "tmc-tm-business"));
                }
            }
        }
    }
}
