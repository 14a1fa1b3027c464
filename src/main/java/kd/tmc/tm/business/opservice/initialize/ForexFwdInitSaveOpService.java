/*
 * Normalizes init bills before they are saved. Currency and amount come from the first entry_bs
 * row. Buy and sell currency and amount are filled from the first two rows according to the first
 * row's direction. In operateentity, fields that do not apply to each row's operation and rate
 * calculation method are cleared. At least two entry_bs rows are needed, since get(1) throws
 * otherwise. Expiry rows also receive their exchange rate from a parent row or the bill's forward
 * rate.
 */
package kd.tmc.tm.business.opservice.initialize;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;

/**
 * @Description: init单据保存时逻辑
 */
public class ForexFwdInitSaveOpService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

        for (DynamicObject bill : dataEntities) {
            //币种和金额取买卖分录首行
            bill.set("currency", bill.getDynamicObjectCollection("entry_bs").get(0).get("currency_bs"));
            bill.set("amount", bill.getDynamicObjectCollection("entry_bs").get(0).get("amount_bs"));
            // Example: row 0 has direction "buy" with USD 100 and row 1 has CNY 700. The result is
            // buy USD 100 and sell CNY 700. Any other direction value, including null, takes the
            // else branch and swaps the roles.
            if ("buy".equals(bill.getDynamicObjectCollection("entry_bs").get(0).get("direct_bs"))) {
                bill.set("buycurrency", bill.getDynamicObjectCollection("entry_bs").get(0).get("currency_bs"));
                bill.set("buyamount", bill.getDynamicObjectCollection("entry_bs").get(0).get("amount_bs"));
                bill.set("sellcurrency", bill.getDynamicObjectCollection("entry_bs").get(1).get("currency_bs"));
                bill.set("sellamount", bill.getDynamicObjectCollection("entry_bs").get(1).get("amount_bs"));
            } else {
                bill.set("sellcurrency", bill.getDynamicObjectCollection("entry_bs").get(0).get("currency_bs"));
                bill.set("sellamount", bill.getDynamicObjectCollection("entry_bs").get(0).get("amount_bs"));
                bill.set("buycurrency", bill.getDynamicObjectCollection("entry_bs").get(1).get("currency_bs"));
                bill.set("buyamount", bill.getDynamicObjectCollection("entry_bs").get(1).get("amount_bs"));
            }
            /**
             * 根据不同操作类型，清除对应的字段值
             */
            for (DynamicObject row : bill.getDynamicObjectCollection("operateentity")) {
                // Fields of other operations are cleared so stale input is not stored with an
                // expiry row.
                if(BizOperateEnum.expiredey.getValue().equals(row.get("operate_op"))){
                    //操作为到期：清空交割起始日期、交割结束日期、清算汇率、清算日期、计算方式，交割汇率取前置节点或远期汇率
                    row.set("deliverydate_start_op",null);
                    row.set("deliverydate_end_op",null);
                    row.set("flatexrate_op",null);
                    row.set("settledate_op",null);
                    row.set("calcmethod_op",null);

                    DynamicObject parentRow = null;
                    // A pid that matches no row id leaves parentRow null, so the bill-level
                    // fwdexrate is used. The loop stops at the first matching row.
                    long pid = row.getLong("pid");
                    for (DynamicObject r : bill.getDynamicObjectCollection("operateentity")) {
                        if (pid == r.getLong("id")) {
                            parentRow = r;
                            break;
                        }
                    }
                    if (parentRow != null) {
                        row.set("exrate_op", parentRow.get("exrate_op"));
                    } else {
                        row.set("exrate_op", bill.get("fwdexrate"));
                    }
                }
                if (BizOperateEnum.bdelivery.getValue().equals(row.get("operate_op"))) {
                    // Rate delivery drops only the delivery date range. SrcMinusFwdPips delivery
                    // also drops the flat rate and settle date.
                    if (ExRateCalMethodEnum.Rate.getValue().equals(row.get("calcmethod_op"))) {
                        row.set("deliverydate_start_op", null);
                        row.set("deliverydate_end_op", null);
                    }
                    if (ExRateCalMethodEnum.SrcMinusFwdPips.getValue().equals(row.get("calcmethod_op"))) {
                        row.set("deliverydate_start_op", null);
                        row.set("deliverydate_end_op", null);
                        row.set("flatexrate_op", null);
                        row.set("settledate_op", null);
                    }
                }
                // A flat row keeps none of the delivery or rate-calculation fields.
                if (BizOperateEnum.flat.getValue().equals(row.get("operate_op"))) {
                    row.set("deliverydate_op", null);
                    row.set("deliverydate_start_op", null);
                    row.set("deliverydate_end_op", null);
                    row.set("exrate_op", null);
                    row.set("calcmethod_op", null);
                }
                if (BizOperateEnum.defer.getValue().equals(row.get("operate_op"))) {
                    //递延
                    if(ExRateCalMethodEnum.SrcPlusSwapPips.getValue().equals(row.get("calcmethod_op"))) {
                        row.set("flatexrate_op", null);
                        row.set("settledate_op", null);
                        row.set("plcurrency_op", null);
                        row.set("pl_op", null);
                        row.set("localcurrencypl_op", null);
                    }
                }
                if (BizOperateEnum.maudate.getValue().equals(row.get("operate_op"))) {
                    // Same clearing as for defer, applied to a maudate row only when its method is
                    // SrcMinusSwapPips.
                    if(ExRateCalMethodEnum.SrcMinusSwapPips.getValue().equals(row.get("calcmethod_op"))) {
                        row.set("flatexrate_op", null);
                        row.set("settledate_op", null);
                        row.set("plcurrency_op", null);
                        row.set("pl_op", null);
                        row.set("localcurrencypl_op", null);
                    }
                }

            }
        }
    }
}
