/*
 * Stand-in for the treasury base library's change history: before a bill is changed by another
 * bill (a change application), a row of the stand-in form fbp_changehistory records which bill
 * changed it, its remark, and the changed bill as it was.
 */
package kd.tmc.fbp.common.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BillChangeHistoryHelper {

    public static void addChangeHistory(long sourceId, String sourceEntity, String sourceBillNo, String remark, String appNum,
            DynamicObject changedBill) {
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject("fbp_changehistory");
        history.set("sourceid", sourceId);
        history.set("sourceentity", sourceEntity);
        history.set("sourcebillno", sourceBillNo);
        history.set("remark", remark);
        history.set("appnum", appNum);
        history.set("targetentity", changedBill.getDataEntityType().getName());
        history.set("targetid", changedBill.getPkValue());
        history.set("before", DataStore.toText(DataStore.loadSingle(changedBill.getDataEntityType().getName(), changedBill.getPkValue())));
        history.set("creator", RequestContext.get().getCurrUserId());
        history.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{history});
    }
}
