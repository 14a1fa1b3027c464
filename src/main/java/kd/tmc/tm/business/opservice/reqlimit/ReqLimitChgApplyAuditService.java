/*
 * When a change application for a request limit is audited, this copies its validity and
 * settlement period fields and its per-currency limit amounts onto the referenced tm_reqlimit
 * bill. It then recomputes each currency's remaining amount and mirrors the figures into the
 * matching tm_reqlimit_use records, recomputing each usage row's percentage. getSelector makes
 * sure every field that process reads is loaded. process loads all usage records for the batch in
 * one query up front. It records a change history entry on each limit bill before overwriting it,
 * and ends with two batch saves: limit bills first, then usage records.
 */
package kd.tmc.tm.business.opservice.reqlimit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class ReqLimitChgApplyAuditService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // Starts from the base selector, so fields the base service loads stay loaded, and adds
        // the header and entry fields copied in process.
        List<String> selector = super.getSelector();
        selector.add("reqlimit");
        selector.add("valistdate");
        selector.add("valiterm");
        selector.add("valienddate");
        selector.add("setstdate");
        selector.add("setterm");
        selector.add("setenddate");
        selector.add("entryentity");
        selector.add("entryentity.currency");
        selector.add("entryentity.limitamt");
        selector.add("entryentity.useamt");
        selector.add("entryentity.remainamt");
        selector.add("remark");
        return selector;
    }

    @Override
    public void process(DynamicObject[] entities) throws KDException {
        List<DynamicObject> limitBillList = new ArrayList<>(1);
        // Collects limit ids into a set, so several change bills on the same limit give one id for
        // the single usage query below.
        Set<Object> reqLimitIdSet = Arrays.stream(entities).map(o -> o.getDynamicObject("reqlimit").getPkValue()).collect(Collectors.toSet());
        // The usage records are loaded once for the whole batch and edited in place inside the
        // loop; the same array is saved at the end, so every change made to it in the loop is
        // persisted together.
        DynamicObject[] useBills = BusinessDataServiceHelper.load("tm_reqlimit_use",
                "limitid,currency,limitamt,useamt,remainamt,billuseamt,useamtratio",
                new QFilter("limitid", "in", reqLimitIdSet).toArray());
        for (DynamicObject chgApplyBill : entities) {
            DynamicObject limitBill = TmcDataServiceHelper.loadSingle(chgApplyBill.getDynamicObject("reqlimit").getPkValue(), "tm_reqlimit");
            limitBill.set("modifier.id", RequestContext.get().getCurrUserId());
            limitBill.set("modifytime", new Date());
            // History is written before the set calls below, so it captures the limit bill as it
            // was before this change is applied.
            BillChangeHistoryHelper.addChangeHistory(chgApplyBill.getLong("id"), "tm_reqlimitchgapply", chgApplyBill.getString("billno"),
                    chgApplyBill.getString("remark"), "FX", limitBill);
            limitBill.set("valiterm", chgApplyBill.get("valiterm"));
            limitBill.set("valistdate", chgApplyBill.get("valistdate"));
            limitBill.set("valienddate", chgApplyBill.get("valienddate"));
            limitBill.set("setterm", chgApplyBill.get("setterm"));
            limitBill.set("setstdate", chgApplyBill.get("setstdate"));
            limitBill.set("setenddate", chgApplyBill.get("setenddate"));
            // 更新额度币种明细
            for (DynamicObject row : chgApplyBill.getDynamicObjectCollection("entryentity")) {
                DynamicObject currency = row.getDynamicObject("currency");
                long currencyId = currency.getLong("id");
                // Matches the limit bill's currency row by currency id; a currency that exists
                // only on the change bill finds no row and is skipped, so no new row is added.
                DynamicObject targetRow = limitBill.getDynamicObjectCollection("entryentity").stream().filter(o -> currencyId == o.getDynamicObject("currency").getLong("id")).findAny().orElse(null);
                if (targetRow != null) {
                    targetRow.set("limitamt", row.get("limitamt"));
                    BigDecimal amt = row.getBigDecimal("limitamt");
                    BigDecimal useAmt = targetRow.getBigDecimal("useamt");
                    // Remaining is the new limit minus the amount already used, e.g. new limit
                    // 1000 with 300 used gives 700; nothing here stops a negative result when the
                    // new limit is below the used amount.
                    BigDecimal remainAmt = amt.subtract(useAmt);
                    targetRow.set("remainamt", remainAmt);
                    // 更新使用情况
                    DynamicObject useBill = Arrays.stream(useBills).filter(o -> o.getLong("limitid") == chgApplyBill.getDynamicObject("reqlimit").getLong("id")
                            && o.getDynamicObject("currency").getLong("id") == currencyId).findAny().orElse(null);
                    // A usage record is matched by both limit id and currency id; without one,
                    // only the limit bill is updated for this currency.
                    if (useBill != null) {
                        useBill.set("limitamt", amt);
                        useBill.set("useamt", useAmt);
                        useBill.set("remainamt", remainAmt);
                        for (DynamicObject entryRow : useBill.getDynamicObjectCollection("entryentity")) {
                            BigDecimal billUseAmt = entryRow.getBigDecimal("billuseamt");
                            // Each usage row's ratio is its used amount as a percentage of the new
                            // limit, rounded HALF_UP to 2 places, e.g. 250 against 1000 gives
                            // 25.00.
                            entryRow.set("useamtratio", billUseAmt.multiply(Constants.ONE_HUNDRED).divide(amt, 2, RoundingMode.HALF_UP));
                        }
                    }
                }
            }
            // Flags the limit bill as changed once all of its fields and rows are updated.
            limitBill.set("ischanged", true);
            limitBillList.add(limitBill);
        }
        // Limit bills are saved before usage records.
        SaveServiceHelper.update(limitBillList.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(useBills);
    }
}
