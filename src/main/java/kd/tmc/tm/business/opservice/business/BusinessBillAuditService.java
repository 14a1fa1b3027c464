/*
 * Audit of lifecycle business bills (tm_businessbill). A forward operation (defer, maudate, flat,
 * expiredey, bdelivery, and defer_n, defer_f, maudate_n, maudate_f on a swap's legs) takes its
 * amount (bizamt1) from the rest amount of the business record it was made on. A defer or maudate
 * bill (of either leg) carries that amount on in a follow-up tm_bizrecord (srcbizbill = the bill)
 * with the new delivery date or range and the delivery rate, and gets its tbo_plinfo row; the same
 * part of the record's cash flows (of a swap-leg bill, that leg's flows alone: no. 1 near, no. 2
 * far) moves on to the follow-up record, with backups for the bill, and takes the bill's delivery
 * date, rate and amount as BusinessBillAlterOpService writes them. A bill on a rate swap is checked
 * and applied by RateSwapBizBillAuditService; a refused one fails the audit with the service's tip.
 * Registered on unaudit too, where it reverses a forward bill's audit: the amount and what the
 * audit took from the cash flows go back to the source record, and the follow-up record, its cash
 * flows, the bill's backups and its tbo_plinfo row are removed.
 */
package kd.tmc.tm.business.opservice.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillAuditService;
import kd.tmc.tm.business.service.bizbill.rate.RateSwapBizBillAuditService;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.helper.CashFlowHelper;

public class BusinessBillAuditService extends AbstractTmcBizOppService {
    private static final List<String> FOLLOW_UP_OPS = Arrays.asList(BizOperateEnum.defer.getValue(), BizOperateEnum.maudate.getValue(),
            BizOperateEnum.defer_n.getValue(), BizOperateEnum.defer_f.getValue(), BizOperateEnum.maudate_n.getValue(), BizOperateEnum.maudate_f.getValue());
    private static final List<String> FORWARD_OPS = new ArrayList<>(FOLLOW_UP_OPS);
    private static final List<String> NEAR_LEG_OPS = Arrays.asList(BizOperateEnum.defer_n.getValue(), BizOperateEnum.maudate_n.getValue());
    private static final List<String> FAR_LEG_OPS = Arrays.asList(BizOperateEnum.defer_f.getValue(), BizOperateEnum.maudate_f.getValue());

    static {
        FORWARD_OPS.addAll(Arrays.asList(BizOperateEnum.flat.getValue(), BizOperateEnum.expiredey.getValue(), BizOperateEnum.bdelivery.getValue()));
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        boolean unaudit = "unaudit".equals(getOperateKey());
        for (DynamicObject bill : dataEntities) {
            String operate = bill.getString("operate");
            DynamicObject tradeBill = bill.getDynamicObject("tradebill");
            if ("tm_rateswap".equals(tradeBill.getDataEntityType().getName())) {
                if (unaudit) {
                    continue;
                }
                AbstractBizBillAuditService service = new RateSwapBizBillAuditService();
                Map<String, Object> result = service.verifyBeforeDo((Long) tradeBill.getPkValue(), operate);
                if (Boolean.FALSE.equals(result.get("flag"))) {
                    throw new KDBizException((String) result.get("tip"));
                }
                service.auditBusinessBill(tradeBill, bill);
                continue;
            }
            if (!FORWARD_OPS.contains(operate)) {
                continue;
            }
            DynamicObject srcRecord = TmcDataServiceHelper.loadSingle(bill.getLong("bizrecordid"), "tm_bizrecord");
            if (unaudit) {
                reverse(bill, operate, srcRecord);
                continue;
            }
            BigDecimal srcRestAmt = srcRecord.getBigDecimal("restAmt");
            srcRecord.set("restAmt", srcRestAmt.subtract(bill.getBigDecimal("bizamt1")));
            SaveServiceHelper.save(new DynamicObject[]{srcRecord});
            if (FOLLOW_UP_OPS.contains(operate)) {
                DynamicObject record = genBizRecord(bill, srcRecord);
                moveCashFlows(bill, srcRecord, srcRestAmt, record);
                AbstractBizBillAuditService.genPlBizRecord(tradeBill, bill, record);
                new BusinessBillAlterOpService().process(new DynamicObject[]{bill});
            }
        }
    }

    private DynamicObject genBizRecord(DynamicObject bill, DynamicObject srcRecord) {
        DynamicObject record = TmcDataServiceHelper.newDynamicObject("tm_bizrecord");
        record.set("tradeBillId", bill.getDynamicObject("tradebill").getPkValue());
        record.set("srcbizbill", bill.getPkValue());
        record.set("bizDate", bill.getBoolean("isdaterange") ? bill.getDate("deydate_start") : bill.getDate("deliverydate"));
        record.set("endDate", bill.getBoolean("isdaterange") ? bill.getDate("deydate_end") : null);
        record.set("exRate", bill.getBigDecimal("spotrate_dey"));
        record.set("restAmt", bill.getBigDecimal("bizamt1"));
        record.set("lv", srcRecord.getInt("lv") + 1);
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    private void moveCashFlows(DynamicObject bill, DynamicObject srcRecord, BigDecimal srcRestAmt, DynamicObject record) {
        Object tradeId = bill.getDynamicObject("tradebill").getPkValue();
        BigDecimal ratio = bill.getBigDecimal("bizamt1").divide(srcRestAmt, 10, RoundingMode.HALF_UP);
        Date payDate = bill.getBoolean("isdaterange") ? bill.getDate("deydate_end") : bill.getDate("deliverydate");
        DynamicObject[] srcFlows = legFlows(tradeId, srcRecord.getPkValue(), bill.getString("operate"));
        List<DynamicObject> flows = new ArrayList<>();
        for (DynamicObject srcFlow : srcFlows) {
            DynamicObject flow = TmcDataServiceHelper.newDynamicObject("tm_cashflow");
            CashFlowHelper.copy(srcFlow, flow);
            flow.set("cfbizrecordid", record.getPkValue());
            flow.set("cfpaydate", payDate);
            for (String amount : new String[]{"cfamount", "cfpayamount"}) {
                flow.set(amount, srcFlow.getBigDecimal(amount).multiply(ratio).setScale(2, RoundingMode.HALF_UP));
                srcFlow.set(amount, srcFlow.getBigDecimal(amount).subtract(flow.getBigDecimal(amount)));
            }
            flows.add(flow);
        }
        SaveServiceHelper.save(srcFlows);
        SaveServiceHelper.save(flows.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(CashFlowHelper.copyCashFlow(recordFilter(tradeId, record.getPkValue()), bill.getLong("id")));
    }

    /**
     * Gives the amount back to the source record and what the audit took from the source record's
     * cash flows back to them, and removes what the audit wrote. A follow-up flow was made from
     * each source flow, in order; its cfamount, which no alter changes, is what the audit took from
     * the flow's cfamount, and from its cfpayamount where the two were equal. A flow that a bill's
     * audit made has a backup, which that bill's alter wrote; as every audit takes the same share of
     * both amounts, such a flow takes the backup's pay amount in proportion to the amount it holds
     * again. The source record is gone when the unaudit of the bill that made it ran first: it
     * removed the record with what was on it.
     */
    private void reverse(DynamicObject bill, String operate, DynamicObject srcRecord) {
        if (srcRecord != null) {
            srcRecord.set("restAmt", srcRecord.getBigDecimal("restAmt").add(bill.getBigDecimal("bizamt1")));
            SaveServiceHelper.save(new DynamicObject[]{srcRecord});
        }
        if (!FOLLOW_UP_OPS.contains(operate)) {
            return;
        }
        Object tradeId = bill.getDynamicObject("tradebill").getPkValue();
        Object recordId = QueryServiceHelper.queryOne("tm_bizrecord", "id", new QFilter("srcbizbill", "=", bill.getPkValue()).toArray()).get("id");
        DynamicObject[] flows = legFlows(tradeId, recordId, operate);
        if (srcRecord != null) {
            DynamicObject[] srcFlows = legFlows(tradeId, srcRecord.getPkValue(), operate);
            for (int i = 0; i < flows.length; i++) {
                for (String amount : new String[]{"cfamount", "cfpayamount"}) {
                    srcFlows[i].set(amount, srcFlows[i].getBigDecimal(amount).add(flows[i].getBigDecimal("cfamount")));
                }
                DynamicObject bak = QueryServiceHelper.queryOne("tm_cashflow_bak", "cfamount,cfpayamount", new QFilter("cashflowid", "=", srcFlows[i].getPkValue()).toArray());
                if (bak != null) {
                    srcFlows[i].set("cfpayamount", bak.getBigDecimal("cfpayamount").multiply(srcFlows[i].getBigDecimal("cfamount"))
                            .divide(bak.getBigDecimal("cfamount"), 2, RoundingMode.HALF_UP));
                }
            }
            SaveServiceHelper.save(srcFlows);
        }
        DeleteServiceHelper.delete("tm_cashflow", recordFilter(tradeId, recordId));
        DeleteServiceHelper.delete("tm_cashflow_bak", new QFilter("bizbillid", "=", bill.getPkValue()).toArray());
        DeleteServiceHelper.delete("tbo_plinfo", new QFilter("srcbizbill", "=", bill.getPkValue()).toArray());
        DeleteServiceHelper.delete("tm_bizrecord", new QFilter("id", "=", recordId).toArray());
    }

    /** The record's cash flows that the bill works on: those of a swap-leg bill's leg alone. */
    private static DynamicObject[] legFlows(Object tradeId, Object recordId, String operate) {
        QFilter filter = recordFilter(tradeId, recordId)[0];
        if (NEAR_LEG_OPS.contains(operate) || FAR_LEG_OPS.contains(operate)) {
            filter.and("billno", "=", NEAR_LEG_OPS.contains(operate) ? "1" : "2");
        }
        return TmcDataServiceHelper.load("tm_cashflow", "*", filter.toArray());
    }

    /** The trade's cash flows that belong to the business record. */
    private static QFilter[] recordFilter(Object tradeId, Object recordId) {
        return new QFilter("billid", "=", tradeId).and("cfbizrecordid", "=", recordId).toArray();
    }
}
