/*
 * Writes the state of trade bills back to the combination trades (tm_combtrade) that list them.
 */
package kd.tmc.tm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class CombTradeBillWriteBackHelper {

    /**
     * After trade bills finished: each combination trade that lists one of them finishes too once
     * every trade it lists is a finished bill of the same form.
     */
    public static void finishWriteBack(DynamicObject[] tradeBills) {
        if (tradeBills.length == 0) {
            return;
        }
        String entityName = tradeBills[0].getDataEntityType().getName();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject tradeBill : tradeBills) {
            ids.add(tradeBill.getPkValue());
        }
        QFilter filter = new QFilter("entryentity.tradebill", "in", ids)
                .and("billstatus", "!=", TcBillStatusEnum.FINISH.getValue());
        List<DynamicObject> finished = new ArrayList<>();
        for (DynamicObject comb : TmcDataServiceHelper.load("tm_combtrade", "billstatus,entryentity.tradebill", filter.toArray())) {
            List<Object> members = new ArrayList<>();
            comb.getDynamicObjectCollection("entryentity").forEach(row -> members.add(row.get("tradebill")));
            QFilter done = new QFilter("id", "in", members).and("billstatus", "=", TcBillStatusEnum.FINISH.getValue());
            if (QueryServiceHelper.query(entityName, "id", done.toArray()).size() == members.size()) {
                comb.set("billstatus", TcBillStatusEnum.FINISH.getValue());
                finished.add(comb);
            }
        }
        SaveServiceHelper.save(finished.toArray(new DynamicObject[0]));
    }
}
