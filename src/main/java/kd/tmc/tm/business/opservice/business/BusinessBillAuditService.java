/*
 * Audit of lifecycle business bills (tm_businessbill). A forward operation (defer, maudate,
 * flat, expiredey, bdelivery) takes its amount (bizamt1) from the rest amount of the business
 * record it was made on. A defer or maudate bill carries that amount on in a follow-up
 * tm_bizrecord (srcbizbill = the bill) with the new delivery date or range and the delivery rate,
 * and gets its tbo_plinfo row. A bill on a rate swap is checked and applied by
 * RateSwapBizBillAuditService; a refused one fails the audit with the service's tip.
 */
package kd.tmc.tm.business.opservice.business;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillAuditService;
import kd.tmc.tm.business.service.bizbill.rate.RateSwapBizBillAuditService;
import kd.tmc.tm.common.enums.BizOperateEnum;

public class BusinessBillAuditService extends AbstractTmcBizOppService {
    private static final List<String> FORWARD_OPS = Arrays.asList(BizOperateEnum.defer.getValue(), BizOperateEnum.maudate.getValue(),
            BizOperateEnum.flat.getValue(), BizOperateEnum.expiredey.getValue(), BizOperateEnum.bdelivery.getValue());

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject bill : dataEntities) {
            String operate = bill.getString("operate");
            DynamicObject tradeBill = bill.getDynamicObject("tradebill");
            if ("tm_rateswap".equals(tradeBill.getDataEntityType().getName())) {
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
            srcRecord.set("restAmt", srcRecord.getBigDecimal("restAmt").subtract(bill.getBigDecimal("bizamt1")));
            SaveServiceHelper.save(new DynamicObject[]{srcRecord});
            if (BizOperateEnum.defer.getValue().equals(operate) || BizOperateEnum.maudate.getValue().equals(operate)) {
                genPlInfo(bill, genBizRecord(bill, srcRecord));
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

    private void genPlInfo(DynamicObject bill, DynamicObject record) {
        DynamicObject pl = TmcDataServiceHelper.newDynamicObject("tbo_plinfo");
        pl.set("srcbizbill", bill.getPkValue());
        pl.set("bizrecord", record.getPkValue());
        pl.set("bizrestamt", bill.getBigDecimal("bizamt1"));
        pl.set("buycurrency", bill.getDynamicObject("tradebill").get("currency"));
        pl.set("standardcurrency", bill.get("basecurrency"));
        pl.set("buyamount", bill.getBigDecimal("bizamt1"));
        pl.set("sellamount", bill.getBigDecimal("bizamt2"));
        pl.set("exrate", bill.getBigDecimal("spotrate_dey"));
        pl.set("adjustdeliverydate", bill.getDate("deliverydate"));
        pl.set("adjustdeliverydatestart", bill.getDate("deydate_start"));
        pl.set("adjustdeliverydateend", bill.getDate("deydate_end"));
        pl.set("modifier", RequestContext.get().getCurrUserId());
        pl.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{pl});
    }
}
