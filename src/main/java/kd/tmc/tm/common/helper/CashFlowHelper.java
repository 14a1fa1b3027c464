/*
 * Cash-flow helpers: backups of a trade's cash flows (tm_cashflow_bak) taken before a lifecycle
 * bill changes them.
 */
package kd.tmc.tm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class CashFlowHelper {

    /**
     * New, unsaved tm_cashflow_bak copies of the cash flows that the filters select, with their
     * reset rows: every field that both forms hold, the source flow's id (cashflowid) and the
     * business bill that the backup is taken for (bizbillid).
     */
    public static DynamicObject[] copyCashFlow(QFilter[] filters, Long bizBillId) {
        DynamicObject[] cashFlows = TmcDataServiceHelper.load("tm_cashflow", "*", filters);
        DynamicObject[] baks = new DynamicObject[cashFlows.length];
        for (int i = 0; i < cashFlows.length; i++) {
            baks[i] = TmcDataServiceHelper.newDynamicObject("tm_cashflow_bak");
            copy(cashFlows[i], baks[i]);
            baks[i].set("cashflowid", cashFlows[i].getPkValue());
            baks[i].set("bizbillid", bizBillId);
        }
        return baks;
    }

    /** Copies every field but the id that both hold, with the entry rows, from one cash flow to another. */
    public static void copy(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty p : to.getDataEntityType().getProperties()) {
            String name = p.getName();
            if ("id".equals(name) || !from.containsProperty(name)) {
                continue;
            }
            Object value = from.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copy(row, rows.addNew());
                }
            } else {
                to.set(name, value);
            }
        }
    }
}
