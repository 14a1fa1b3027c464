/*
 * Abandons request notes. For each note it first marks the tm_forex trade bills generated from its
 * entry rows as abandoned, except those in survival or finish status. It then returns to the
 * linked request limit the unfilled part of each row's buy and sell amounts, summed per currency.
 * Entry property names depend on the note's product type and are resolved through ReqNoteHelper.
 * Trade bills from all notes are saved in one update. The notes are then reloaded with only the
 * abandonment fields, flagged abandoned and stamped with the time of abandonment.
 */
package kd.tmc.tm.business.opservice.requestnote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.helper.ReqLimitHelper;
import kd.tmc.tm.common.helper.ReqNoteHelper;
import kd.tmc.tm.common.validator.Validator;

public class ReqNoteAbandonService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] entities) throws KDException {

        List<DynamicObject> tradeBillList = new ArrayList<>(2);
        for (DynamicObject bill : entities) {

            // The product type is required because every entry property name below is derived from
            // it; a note without one raises an error keyed by its bill number.
            Validator.validateAndThrowException(bill, "billno",
                    new String[] {"producttype"});

            DynamicObject productType = bill.getDynamicObject("producttype");
            String productTypeId = productType.getString("id");
            String entryEntityProp = ReqNoteHelper.entryEntityProp(productTypeId);
            // 调整交易单的弃用标记
            if (EmptyUtil.isNoEmpty(bill.getDynamicObjectCollection(entryEntityProp))) {
                // Trade bills point back to a note through sourcebillid, which holds an entry row
                // id, so the row ids are the lookup keys.
                Set<Long> rowIds = bill.getDynamicObjectCollection(entryEntityProp).stream().map(row -> {
                    return row.getLong("id");
                }).collect(Collectors.toSet());
                DynamicObject[] tradeBills = BusinessDataServiceHelper
                        .load("tm_forex", "abandoned,modifytime,billstatus", new QFilter("sourcebillid", "in", rowIds).toArray());
                for (DynamicObject tradeBill : tradeBills) {
                    //单据状态为生存态或完成态时 不弃用
                    if (!TcBillStatusEnum.SURVIVAL.getValue().equals(tradeBill.getString("billstatus"))
                            && !TcBillStatusEnum.FINISH.getValue().equals(tradeBill.getString("billstatus"))) {
                        tradeBill.set("abandoned", true);
                    }
                    // Bills kept active by their status are still added, so they are saved
                    // unchanged in the batch update.
                    tradeBillList.add(tradeBill);
                }
            }
            // 归还申请额度
            Map<Long, BigDecimal> returnMap = new HashMap<>(2);
            String finishedAmtProp = ReqNoteHelper.finishedAmtProp(productTypeId);
            String buyAmountProp = ReqNoteHelper.buyAmountProp(productTypeId);
            String sellAmountProp = ReqNoteHelper.sellAmountProp(productTypeId);
            String buyCurrencyProp = ReqNoteHelper.buyCurrencyProp(productTypeId);
            String sellCurrencyProp = ReqNoteHelper.sellCurrencyProp(productTypeId);
            DynamicObject limitBillF7 = bill.getDynamicObject("limtno");
            // A note with no limit bill in limtno skips the limit return entirely.
            if (limitBillF7 != null) {
                long limitBillId = limitBillF7.getLong("id");
                for (DynamicObject row : bill.getDynamicObjectCollection(entryEntityProp)) {
                    BigDecimal finishedAmt = row.getBigDecimal(finishedAmtProp);
                    BigDecimal buyAmount = row.getBigDecimal(buyAmountProp);
                    // Only the unfilled part is returned, e.g. buy amount 1000 with 400 finished
                    // returns 600; an empty, zero or fully finished amount contributes nothing.
                    if (EmptyUtil.isNoEmpty(buyAmount) && buyAmount.compareTo(BigDecimal.ZERO) > 0
                                    && buyAmount.compareTo(finishedAmt) > 0) {
                        BigDecimal returnAmt = buyAmount.subtract(finishedAmt);
                        // The buy currency is validated only when there is something to return,
                        // because the amount is keyed by that currency.
                        Validator.validateEntryRowAndThrowException(bill, row, "billno",
                                new String[] {buyCurrencyProp});

                        Long buyCurrencyId = row.getDynamicObject(buyCurrencyProp).getLong("id");
                        // Sums returns per currency across rows, e.g. 600 USD and 200 USD from two
                        // rows become one 800 USD entry.
                        returnMap.put(buyCurrencyId, returnMap.containsKey(buyCurrencyId) ? returnMap.get(buyCurrencyId).add(returnAmt) : returnAmt);
                    }
                    BigDecimal sellAmount = row.getBigDecimal(sellAmountProp);
                    // The sell amount is measured against the same finished amount as the buy
                    // amount.
                    if (EmptyUtil.isNoEmpty(sellAmount) && sellAmount.compareTo(BigDecimal.ZERO) > 0
                                    && sellAmount.compareTo(finishedAmt) > 0) {
                        BigDecimal returnAmt = sellAmount.subtract(finishedAmt);
                        Validator.validateEntryRowAndThrowException(bill, row, "billno",
                                new String[] {sellCurrencyProp});

                        Long sellCurrencyId = row.getDynamicObject(sellCurrencyProp).getLong("id");
                        returnMap.put(sellCurrencyId, returnMap.containsKey(sellCurrencyId) ? returnMap.get(sellCurrencyId).add(returnAmt) : returnAmt);
                    }
                }
                // The limit bill is loaded even when nothing is owed, but returnLimitAmt runs only
                // when at least one currency has an amount.
                DynamicObject limitBill = TmcDataServiceHelper.loadSingle(limitBillId, "tm_reqlimit");
                if (!returnMap.isEmpty()) {
                    ReqLimitHelper.returnLimitAmt(bill, limitBill, returnMap, false);
                }
            }
        }
        if (!tradeBillList.isEmpty()) {
            SaveServiceHelper.update(tradeBillList.toArray(new DynamicObject[0]));
        }

        // Notes are reloaded by primary key with only the abandonment fields, so the save below
        // writes just those fields.
        Object[] ids = Arrays.stream(entities).map(o -> o.getPkValue()).toArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load(
                "tm_reqnote",
                "abandoned,actualinvalidtime,modifytime",
                new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject bill : bills) {
            bill.set("abandoned", true);
            // Records the moment of abandonment; cancelling abandonment clears it again.
            bill.set("actualinvalidtime", new Date());
        }
        SaveServiceHelper.update(bills);
    }

}
