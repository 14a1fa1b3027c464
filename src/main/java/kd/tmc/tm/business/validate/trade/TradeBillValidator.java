/*
 * Rejects bills whose in-memory abandoned flag no longer matches the stored one, adding a
 * refresh-and-retry error on any mismatch. One query fetches the stored flags for every bill in
 * the batch by id into a map. The entity type and whether the abandoned property exists are both
 * read from the first entity only, and the whole batch is checked against that type.
 */
package kd.tmc.tm.business.validate.trade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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

public class TradeBillValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Starts from an empty list instead of the base selector, so only abandoned is requested.
        List<String> sic = new ArrayList<>();
        // 软删除属性
        sic.add("abandoned");
        return sic;
    }

    public void validate(ExtendedDataEntity[] entities) throws KDException {
        // 无软删除，不需要软删除校验器
        if (!entities[0].getDataEntity().containsProperty("abandoned")) {
            return;
        }
        String entityName = entities[0].getDataEntity().getDataEntityType().getName();
        DynamicObjectCollection dbBills = QueryServiceHelper.query(entityName, "id,abandoned",
                new QFilter[]{new QFilter("id", "in", Arrays.stream(entities).map((o) -> o.getBillPkId()).collect(Collectors.toSet()))});
        Map<Long, Boolean> id2abandonedMap = new HashMap<>(2);

        for (DynamicObject dbBill : dbBills) {
            id2abandonedMap.put(dbBill.getLong("id"), dbBill.getBoolean("abandoned"));
        }

        for (ExtendedDataEntity data : entities) {
            DynamicObject bill = data.getDataEntity();
            // A bill whose id has no stored row is absent from the map and passes unchecked.
            if (id2abandonedMap.containsKey(bill.getLong("id"))) {
                boolean abandoned = bill.getBoolean("abandoned");
                boolean dbAbandoned = id2abandonedMap.get(bill.getLong("id"));
                // For example, a bill loaded with abandoned false fails here if the stored row now
                // holds true, because the two values differ.
                if (abandoned != dbAbandoned) {
                    this.addErrorMessage(data, ResManager.loadKDString("该单据的数据已发生变化，请刷新后再试。", "BillIsModifiedValidator_0", "tmc-tm-business", new Object[0]));
                }
            }
        }

    }
}
