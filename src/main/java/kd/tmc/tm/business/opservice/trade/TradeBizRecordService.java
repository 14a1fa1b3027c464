/*
 * Writes the business record (tm_bizrecord) of each confirmed trade: its delivery date or range
 * (the adjusted date, or the unadjusted one when it is empty), rate and outstanding amount, from
 * which the lifecycle business bills start, and tags the trade's cash flows with it. A second
 * confirmation replaces the record. Cancelling the confirmation removes the record and the
 * trade's cash flows, except those of a structured deposit whose rate is confirmed, which the next
 * confirmation keeps (CashFlowBuildAndSaveService.isRateCfg_structDeposit).
 */
package kd.tmc.tm.business.opservice.trade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.opservice.cashflow.CashFlowBuildAndSaveService;

public class TradeBizRecordService extends AbstractTmcBizOppService {

    // trade form -> its delivery date, rate and outstanding amount fields, and the unadjusted
    // delivery date that stands in for an empty adjusted one
    private static final Map<String, String[]> FIELDS = new HashMap<>();

    static {
        FIELDS.put("tm_forex", new String[]{"adjustsettledate", "spotrate", "amount", "settledate"});
        FIELDS.put("tm_forex_forward", new String[]{"adjustsettledate", "spotrate", "amount", "settledate"});
        FIELDS.put("tm_forex_swaps", new String[]{"adjustsettledate_far", "forwrate", "buyamount_far", "settledate_far"});
        FIELDS.put("tm_forex_options", new String[]{"adjustsettledate", "exchangerate", "amount", "settledate"});
        FIELDS.put("tm_rateswap", new String[]{"startdate", "spotrate", "amount"});
        FIELDS.put("tm_structdeposit", new String[]{"intdate", "rate", "amount"});
        FIELDS.put("tm_forwrateagree", new String[]{"startdate", "fixedrate", "amount"});
    }

    @Override
    public void process(DynamicObject[] bills) throws KDException {
        for (DynamicObject bill : bills) {
            String[] fields = FIELDS.get(bill.getDataEntityType().getName());
            QFilter tradeFilter = new QFilter("tradeBillId", "=", bill.getPkValue());
            DeleteServiceHelper.delete("tm_bizrecord", tradeFilter.toArray());
            if ("cancelcfg".equals(getOperateKey())) {
                if (!new CashFlowBuildAndSaveService().isRateCfg_structDeposit(bill)) {
                    DeleteServiceHelper.delete("tm_cashflow", new QFilter("billid", "=", bill.getPkValue()).toArray());
                }
                continue;
            }
            DynamicObject record = TmcDataServiceHelper.newDynamicObject("tm_bizrecord");
            record.set("id", DBServiceHelper.genGlobalLongId());
            record.set("tradeBillId", bill.getPkValue());
            boolean range = bill.containsProperty("isdaterange") && bill.getBoolean("isdaterange");
            Object date = fields.length > 3 && EmptyUtil.isEmpty(bill.get(fields[0])) ? bill.get(fields[3]) : bill.get(fields[0]);
            record.set("bizDate", range ? bill.get("adjsettledate_start") : date);
            record.set("endDate", range ? bill.get("adjsettledate_end") : null);
            record.set("exRate", bill.get(fields[1]));
            record.set("restAmt", bill.get(fields[2]));
            SaveServiceHelper.save(new DynamicObject[]{record});

            DynamicObject[] cashFlows = TmcDataServiceHelper.load("tm_cashflow", "cfbizrecordid",
                    new QFilter("billid", "=", bill.getPkValue()).toArray());
            for (DynamicObject cashFlow : cashFlows) {
                cashFlow.set("cfbizrecordid", record.getPkValue());
            }
            SaveServiceHelper.save(cashFlows);
        }
    }
}
