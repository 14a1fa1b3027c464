/*
 * Reverses request note abandonment. It clears the abandoned flag on every tm_forex bill generated
 * from each note's entry rows, with no status check. It then occupies the linked request limit
 * again with the same per-currency unfilled amounts that abandonment returns, via
 * ReqLimitHelper.occLimitAmt. Trade bills from all notes are saved in one update. Finally the
 * notes are reloaded with only the abandonment fields, their abandoned flag is cleared and their
 * invalidation time is set to null.
 */
package kd.tmc.tm.business.opservice.requestnote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.helper.ReqLimitHelper;
import kd.tmc.tm.common.helper.ReqNoteHelper;
import kd.tmc.tm.common.validator.Validator;

public class ReqNoteCancelAbandonService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] entities) throws KDException {

        List<DynamicObject> tradeBillList = new ArrayList<>(2);
        for (DynamicObject bill : entities) {

            // Product type is required because the entry, amount and currency property names all
            // derive from it.
            Validator.validateAndThrowException(bill, "billno",
                    new String[] {"producttype"});

            DynamicObject productType = bill.getDynamicObject("producttype");
            String productTypeId = productType.getString("id");
            String entryEntityProp = ReqNoteHelper.entryEntityProp(productTypeId);
            // 调整交易单的弃用标记
            if (EmptyUtil.isNoEmpty(bill.getDynamicObjectCollection(entryEntityProp))) {
                // Entry row ids are the values stored in the trade bills' sourcebillid field.
                Set<Long> rowIds = bill.getDynamicObjectCollection(entryEntityProp).stream().map(row -> {
                    return row.getLong("id");
                }).collect(Collectors.toSet());
                DynamicObject[] tradeBills = BusinessDataServiceHelper
                        .load("tm_forex", "abandoned,modifytime", new QFilter("sourcebillid", "in", rowIds).toArray());
                for (DynamicObject tradeBill : tradeBills) {
                    // Every linked trade bill is reactivated, including any left active during
                    // abandonment because of its status.
                    tradeBill.set("abandoned", false);
                    tradeBillList.add(tradeBill);
                }
            }
            // 占用申请额度
            Map<Long, BigDecimal> occMap = new HashMap<>(2);
            String finishedAmtProp = ReqNoteHelper.finishedAmtProp(productTypeId);
            String buyAmountProp = ReqNoteHelper.buyAmountProp(productTypeId);
            String sellAmountProp = ReqNoteHelper.sellAmountProp(productTypeId);
            String buyCurrencyProp = ReqNoteHelper.buyCurrencyProp(productTypeId);
            String sellCurrencyProp = ReqNoteHelper.sellCurrencyProp(productTypeId);
            DynamicObject limitBillF7 = bill.getDynamicObject("limtno");
            // Without a limit bill in limtno no amount is occupied, matching abandonment, which
            // returned nothing for such notes.
            if (limitBillF7 != null) {
                long limitBillId = limitBillF7.getLong("id");
                for (DynamicObject row : bill.getDynamicObjectCollection(entryEntityProp)) {
                    BigDecimal finishedAmt = row.getBigDecimal(finishedAmtProp);
                    BigDecimal buyAmount = row.getBigDecimal(buyAmountProp);
                    // The amount re-occupied is the unfilled part, e.g. sell amount 500 with 100
                    // finished occupies 400; empty, zero or fully finished amounts add nothing.
                    if (EmptyUtil.isNoEmpty(buyAmount) && buyAmount.compareTo(BigDecimal.ZERO) > 0
                            && buyAmount.compareTo(finishedAmt) > 0) {
                        BigDecimal occAmt = buyAmount.subtract(finishedAmt);
                        Validator.validateEntryRowAndThrowException(bill, row, "billno",
                                new String[] {buyCurrencyProp});

                        Long buyCurrencyId = row.getDynamicObject(buyCurrencyProp).getLong("id");
                        // Amounts are summed per currency id, so several rows in one currency make
                        // one occupation entry.
                        occMap.put(buyCurrencyId, occMap.containsKey(buyCurrencyId) ? occMap.get(buyCurrencyId).add(occAmt) : occAmt);
                    }
                    BigDecimal sellAmount = row.getBigDecimal(sellAmountProp);
                    if (EmptyUtil.isNoEmpty(sellAmount) && sellAmount.compareTo(BigDecimal.ZERO) > 0
                            && sellAmount.compareTo(finishedAmt) > 0) {
                        BigDecimal occAmt = sellAmount.subtract(finishedAmt);
                        Validator.validateEntryRowAndThrowException(bill, row, "billno",
                                new String[] {sellCurrencyProp});

                        Long sellCurrencyId = row.getDynamicObject(sellCurrencyProp).getLong("id");
                        occMap.put(sellCurrencyId, occMap.containsKey(sellCurrencyId) ? occMap.get(sellCurrencyId).add(occAmt) : occAmt);
                    }
                }
                DynamicObject limitBill = TmcDataServiceHelper.loadSingle(limitBillId, "tm_reqlimit");
                // occLimitAmt is called only when some currency has an amount; the limit bill is
                // loaded either way.
                if (!occMap.isEmpty()) {
                    ReqLimitHelper.occLimitAmt(bill, limitBill, occMap);
                }
            }
        }
        if (!tradeBillList.isEmpty()) {
            SaveServiceHelper.update(tradeBillList.toArray(new DynamicObject[0]));
        }

        // Reloads the notes by primary key with only the abandonment fields, so only those are
        // written by the save below.
        Object[] ids = Arrays.stream(entities).map(o -> o.getPkValue()).toArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load(
                "tm_reqnote",
                "abandoned,actualinvalidtime,modifytime",
                new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject bill : bills) {
            bill.set("abandoned", false);
            // Clearing the invalidation time undoes the timestamp set on abandonment.
            bill.set("actualinvalidtime", null);
        }
        SaveServiceHelper.update(bills);
    }

}
