/*
 * Checks request notes before a close is reversed, making sure the note is actually closed and
 * that its linked limit bill still has enough remaining amount to take back what reopening would
 * use. For each closed note with a limit bill, the entry rows of the note's product type are
 * walked to total, per currency, the unfinished part of each buy and sell amount. The linked
 * tm_reqlimit bill is then loaded and each total is compared with that currency's remainamt. Field
 * names differ per product, so ReqNoteHelper supplies them from the product type id.
 */
package kd.tmc.tm.business.validate.requestnote;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.helper.ReqNoteHelper;
import kd.tmc.tm.common.validator.Validator;

public class ReqNoteCancelAbandonValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Same field list as the close validator, covering every product's entry collection
        // because which one is walked is only known from producttype at validate time.
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("org");
        selector.add("applydate");
        selector.add("producttype");
        selector.add("limtno");
        selector.add("billstatus");

        selector.add("pricerule");
        // 现货
        selector.add("spotinfo");
        selector.add("spotinfo.seq");
        selector.add("spbizdate");
        selector.add("spotapplydeliverydate");
        selector.add("spotbusinesstype");
        selector.add("spotcurrencytypein");
        selector.add("spotcurrencytypeout");
        selector.add("spotamountin");
        selector.add("spotamountout");
        selector.add("spotexchangequotation");

        selector.add("spisbizbill");
        selector.add("spot_currency");
        selector.add("spot_pushed_amt");
        selector.add("spot_rest_amt");
        selector.add("spot_finished_amt");

        // 远期
        selector.add("forwardinfo");
        selector.add("forwardinfo.seq");
        selector.add("fobizdate");
        selector.add("isoptionaltraction");
        selector.add("deliverydate");
        selector.add("deliverystartdate");
        selector.add("deliveryenddate");
        selector.add("businesstype");
        selector.add("currencytypein");
        selector.add("currencytypeout");
        selector.add("amountin");
        selector.add("amountout");
        selector.add("deliveryway");
        selector.add("exchangequotation");

        selector.add("foisbizbill");
        selector.add("fwd_currency");
        selector.add("fwd_pushed_amt");
        selector.add("fwd_rest_amt");
        selector.add("fwd_finished_amt");

        // 互换
        selector.add("swapsinfo");
        selector.add("swapsinfo.seq");
        selector.add("end");
        selector.add("swbizdate");
        selector.add("swsettledate");
        selector.add("bustype");
        selector.add("currin");
        selector.add("currout");
        selector.add("amtin");
        selector.add("amtout");
        selector.add("quote");

        selector.add("swisbizbill");
        selector.add("swap_currency");
        selector.add("swap_pushed_amt");
        selector.add("swap_rest_amt");
        selector.add("swap_finished_amt");

        // 期权
        selector.add("optionsinfo");
        selector.add("optionsinfo.seq");
        selector.add("opbizdate");
        selector.add("opdeliverydate");
        selector.add("opbustype");
        selector.add("opcurrin");
        selector.add("opcurrout");
        selector.add("opamtin");
        selector.add("opamtout");
        selector.add("optiontype");
        selector.add("opdirect");
        selector.add("tradedirect");
        selector.add("opcounpty");
        selector.add("delmode");
        selector.add("opquote");
        selector.add("exerate");
        selector.add("opcurrency");

        selector.add("opisbizbill");
        selector.add("option_currency");
        selector.add("option_pushed_amt");
        selector.add("option_rest_amt");
        selector.add("option_finished_amt");

        selector.add("abandoned");
        selector.add("actualinvalidtime");
        selector.add("modifytime");
        return selector;
    }

    public void validate(ExtendedDataEntity[] extDataEntities) throws KDException {
        for (ExtendedDataEntity data : extDataEntities) {
            DynamicObject bill = data.getDataEntity();
            // A note that is not closed gets the not-closed error and no limit check; the limit
            // check runs only in the else branch.
            if (!bill.getBoolean("abandoned")) {
                this.addErrorMessage(data, ResManager.loadKDString("该申请单未关闭，请重新选择数据。", "ReqNoteCancelAbandonValidator_0", "tmc-tm-business", new Object[0]));
            } else {
                DynamicObject limitBillF7 = bill.getDynamicObject("limtno");
                // A closed note with no linked limit bill passes with no further check.
                if (limitBillF7 != null) {
                    // Keyed by currency id; holds the running total to be returned to the limit
                    // for that currency, across all rows and both the buy and sell sides.
                    Map<Long, BigDecimal> currency2AmtMap = new HashMap<>(2);
                    // A non-empty result from the helper is reported as this bill's error and ends
                    // its checks; only an empty result lets the code go on to dereference
                    // producttype below.
                    String errorMsg = Validator.validateAndReturnErrorMsg(bill, "billno", new String[]{"producttype"});
                    if (EmptyUtil.isNoEmpty(errorMsg)) {
                        this.addErrorMessage(data, errorMsg);
                    } else {
                        DynamicObject productType = bill.getDynamicObject("producttype");
                        String productTypeId = productType.getString("id");
                        String entryEntityProp = ReqNoteHelper.entryEntityProp(productTypeId);
                        String finishedAmtProp = ReqNoteHelper.finishedAmtProp(productTypeId);
                        String buyAmountProp = ReqNoteHelper.buyAmountProp(productTypeId);
                        String sellAmountProp = ReqNoteHelper.sellAmountProp(productTypeId);
                        String buyCurrencyProp = ReqNoteHelper.buyCurrencyProp(productTypeId);
                        String sellCurrencyProp = ReqNoteHelper.sellCurrencyProp(productTypeId);
                        // Only rows of the product's own entry collection are read; when that
                        // collection is empty the map stays empty and the limit check has nothing
                        // to reject.
                        for (DynamicObject row : bill.getDynamicObjectCollection(entryEntityProp)) {
                            BigDecimal actUsedAmt;
                            BigDecimal finishedAmt = row.getBigDecimal(finishedAmtProp);
                            BigDecimal buyAmount = row.getBigDecimal(buyAmountProp);
                            // A side counts only when its amount is set, positive and greater than
                            // the row's finished amount, and returnAmt is the unfinished
                            // remainder; for example buy 1000 with finished 400 adds 600.
                            if (EmptyUtil.isNoEmpty(buyAmount) && buyAmount.compareTo(BigDecimal.ZERO) > 0 && buyAmount.compareTo(finishedAmt) > 0) {
                                BigDecimal returnAmt = buyAmount.subtract(finishedAmt);
                                errorMsg = Validator.validateEntryRowAndReturnErrorMsg(bill, row, "billno",
                                        new String[]{buyCurrencyProp});
                                if (EmptyUtil.isNoEmpty(errorMsg)) {
                                    this.addErrorMessage(data, errorMsg);
                                    // continue moves to the next row, so when the buy currency
                                    // fails its check the sell side of this same row is not
                                    // examined either.
                                    continue;
                                }
                                Long buyCurrencyId = row.getDynamicObject(buyCurrencyProp).getLong("id");
                                // Accumulates per currency: rows returning 600 and 500 in the same
                                // currency leave 1100 under that currency id.
                                actUsedAmt = currency2AmtMap.containsKey(buyCurrencyId)
                                        ? currency2AmtMap.get(buyCurrencyId).add(returnAmt) : returnAmt;
                                currency2AmtMap.put(buyCurrencyId, actUsedAmt);
                            }
                            BigDecimal sellAmount = row.getBigDecimal(sellAmountProp);
                            // The sell side subtracts the same finished amount as the buy side;
                            // when buy and sell share a currency, both remainders add into one map
                            // entry.
                            if (EmptyUtil.isNoEmpty(sellAmount) && sellAmount.compareTo(BigDecimal.ZERO) > 0 && sellAmount.compareTo(finishedAmt) > 0) {
                                BigDecimal returnAmt = sellAmount.subtract(finishedAmt);
                                errorMsg = Validator.validateEntryRowAndReturnErrorMsg(bill, row, "billno",
                                        new String[]{sellCurrencyProp});
                                if (EmptyUtil.isNoEmpty(errorMsg)) {
                                    this.addErrorMessage(data, errorMsg);
                                    continue;
                                }
                                Long sellCurrencyId = row.getDynamicObject(sellCurrencyProp).getLong("id");
                                actUsedAmt = currency2AmtMap.containsKey(sellCurrencyId)
                                        ? currency2AmtMap.get(sellCurrencyId).add(returnAmt) : returnAmt;
                                currency2AmtMap.put(sellCurrencyId, actUsedAmt);
                            }
                        }
                        long limitBillId = limitBillF7.getLong("id");
                        // Loaded by id from the stored tm_reqlimit bill, so remainamt is read from
                        // the limit bill itself rather than from anything on the request note.
                        DynamicObject limitBill = TmcDataServiceHelper.loadSingle(limitBillId, "tm_reqlimit");
                        DynamicObjectCollection limitEntries = limitBill.getDynamicObjectCollection("entryentity");
                        Map<Long, BigDecimal> restMap = new HashMap<>();
                        for (DynamicObject limitEntry : limitEntries) {
                            DynamicObject currency = limitEntry.getDynamicObject("currency");
                            // If two limit entries share a currency, the later entry's remainamt
                            // overwrites the earlier one in restMap.
                            restMap.put(currency.getLong("id"), limitEntry.getBigDecimal("remainamt"));
                        }
                        for (Map.Entry<Long, BigDecimal> e : currency2AmtMap.entrySet()) {
                            Long currencyId = e.getKey();
                            BigDecimal amount = e.getValue();
                            BigDecimal restAmount = restMap.get(currencyId);
                            // A currency absent from the limit bill, or with a null remainamt, is
                            // skipped rather than rejected. With 1100 to return and a remainamt of
                            // 1000 the check fails; the message is added once per failing
                            // currency, so two short currencies give the same message twice.
                            if (amount != null && restAmount != null && amount.compareTo(restAmount) > 0) {
                                this.addErrorMessage(data, ResManager.loadKDString("该申请单关联的额度单已无可用额度，无法反关闭。",
                                        "ReqNoteCancelAbandonValidator_1", "tmc-tm-business", new Object[0]));
                            }
                        }
                    }
                }
            }
        }
    }
}
