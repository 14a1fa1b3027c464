/*
 * The audit of lifecycle business bills (tm_businessbill) of one kind of trade. verifyBeforeDo
 * tells whether an operation may be done on a trade (flag FALSE and a tip refuse it);
 * auditBusinessBill then applies an audited bill to its trade, its cash flows and its business
 * record. The shared checks and the bill's P&L row are here.
 */
package kd.tmc.tm.business.service.bizbill;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tm.common.helper.PlHelper;

public abstract class AbstractBizBillAuditService {

    /** The id of the bill type (bos_billtype) of a business bill of the operation, or null. */
    public abstract String getBizBillTypeId(String op);

    /** Whether the operation may be done on the trade: flag FALSE and a tip when it may not. */
    public abstract Map<String, Object> verifyBeforeDo(Long id, String op);

    /** Applies the audited business bill to its trade. */
    public abstract void auditBusinessBill(DynamicObject tradebill, DynamicObject bill);

    /**
     * Refuses the operation (flag FALSE, tip) while a bill made from the trade, other than its
     * business bills, is not yet audited.
     */
    protected void checkUnAuditDownBizBill(String entityName, Long id, Map<String, Object> result) {
        Set<String> exclude = new HashSet<>(Collections.singletonList("tm_businessbill"));
        Map<String, Set<Long>> targets = TmcBotpHelper.getDirtTargetBillIdMap(entityName, Collections.singletonList(id), exclude, null)
                .getOrDefault(id, Collections.emptyMap());
        for (Map.Entry<String, Set<Long>> target : targets.entrySet()) {
            for (DynamicObject bill : TmcDataServiceHelper.load(target.getKey(), "billstatus",
                    new QFilter("id", "in", target.getValue()).toArray())) {
                if (bill.containsProperty("billstatus")
                        && bill.getString("billstatus").compareTo(TcBillStatusEnum.AUDIT.getValue()) < 0) {
                    result.put("flag", Boolean.FALSE);
                    result.put("tip", ResManager.loadKDString("交易存在未审核的下游单据，请先处理。",
                            "AbstractBizBillAuditService_0", "tmc-tm-business"));
                    return;
                }
            }
        }
    }

    /**
     * Saves the business bill's P&L row (tbo_plinfo) for the business record: the record's rest
     * amount, rate and dates, the trade's currency and the bill's base currency; the buy and sell
     * amounts are then worked out by PlHelper.
     */
    public static void genPlBizRecord(DynamicObject tradebill, DynamicObject bill, DynamicObject bizRecord) {
        DynamicObject pl = TmcDataServiceHelper.newDynamicObject("tbo_plinfo");
        pl.set("srcbizbill", bill.getPkValue());
        pl.set("bizrecord", bizRecord.getPkValue());
        pl.set("bizrestamt", bizRecord.getBigDecimal("restAmt"));
        pl.set("buycurrency", tradebill.get("currency"));
        pl.set("standardcurrency", bill.get("basecurrency"));
        pl.set("exrate", bizRecord.getBigDecimal("exRate"));
        if (bill.getBoolean("isdaterange")) {
            pl.set("adjustdeliverydatestart", bizRecord.getDate("bizDate"));
            pl.set("adjustdeliverydateend", bizRecord.getDate("endDate"));
        } else {
            pl.set("adjustdeliverydate", bizRecord.getDate("bizDate"));
        }
        pl.set("modifier", RequestContext.get().getCurrUserId());
        pl.set("modifytime", new Date());
        PlHelper.calcPLBuySellAmount(tradebill, pl);
        SaveServiceHelper.save(new DynamicObject[] { pl });
    }
}
