/*
 * On save, sets the rest amount and currency on every row of the bill's product-specific entry
 * from the amount the row applies for. Property names differ per product type, so ReqNoteHelper
 * first maps the product type id to the entry name and to the buy, sell, currency and rest-amount
 * fields. The rows are walked only after that lookup. The buy side wins over the sell side. For
 * forex swaps, a near row directly followed by its far row is filled in the same pass and the far
 * row is then skipped.
 */
package kd.tmc.tm.business.opservice.requestnote;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.helper.ReqNoteHelper;

/**
 * @Description: 保存申请单，把剩余金额设置为申请金额
 */
public class ReqNoteSaveService extends AbstractTmcBizOppService {

    /**
     * Lists the fields of all four entry collections (spot, forward, swaps, options), including
     * seq and the swap end marker. The product type, and so the entry actually used, is only known
     * per bill at process time.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("org");
        selector.add("applydate");
        selector.add("producttype");
        selector.add("limtno");
        selector.add("billstatus");
        selector.add("pricerule");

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

        return selector;
    }

    public void process(DynamicObject[] entities) throws KDException {
        for (DynamicObject bill : entities) {
            DynamicObject productType = bill.getDynamicObject("producttype");
            if (productType != null) {
                // The id, not the number, keys both the ReqNoteHelper property lookups and the
                // swaps check below.
                String productTypeId = productType.getString("id");
                String entryEntityProp = ReqNoteHelper.entryEntityProp(productTypeId);
                String buyAmountProp = ReqNoteHelper.buyAmountProp(productTypeId);
                String sellAmountProp = ReqNoteHelper.sellAmountProp(productTypeId);
                String currencyProp = ReqNoteHelper.currencyProp(productTypeId);
                String buyCurrencyProp = ReqNoteHelper.buyCurrencyProp(productTypeId);
                String sellCurrencyProp = ReqNoteHelper.sellCurrencyProp(productTypeId);
                String restAmtProp = ReqNoteHelper.restAmtProp(productTypeId);
                // Size is read again on every pass; rows are only updated, never added or removed,
                // so it stays fixed.
                for(int i = 0; i< bill.getDynamicObjectCollection(entryEntityProp).size(); i++){
                    DynamicObject row = bill.getDynamicObjectCollection(entryEntityProp).get(i);
                    // A non-empty buy amount takes precedence, setting the rest amount to the buy
                    // amount and the currency to the buy currency. The sell side is used only when
                    // the buy amount is empty; with both empty the row keeps its values.
                    if (EmptyUtil.isNoEmpty(row.getBigDecimal(buyAmountProp))) {
                        BigDecimal buyAmount = row.getBigDecimal(buyAmountProp);
                        row.set(currencyProp, row.get(buyCurrencyProp));
                        row.set(restAmtProp, buyAmount);
                    } else if (EmptyUtil.isNoEmpty(row.getBigDecimal(sellAmountProp))) {
                        BigDecimal sellAmount = row.getBigDecimal(sellAmountProp);
                        row.set(currencyProp, row.get(sellCurrencyProp));
                        row.set(restAmtProp, sellAmount);
                    }
                    if (ProductTypeEnum.FOREXSWAPS.getId().equals(productTypeId)){
                        // Guards the lookahead so that at least one row follows index i; e.g. with
                        // 4 rows and i = 2, 4 >= 4 lets row 3 be read.
                        if (bill.getDynamicObjectCollection(entryEntityProp).size() >= i + 2){
                            // The next row counts as this row's far leg only when its end is
                            // farend and its seq is exactly one higher, e.g. seq 3 then 4;
                            // otherwise it is left for the next loop pass.
                            if ("farend".equals(bill.getDynamicObjectCollection(entryEntityProp).get(i + 1).get("end")) && row.getInt("seq") + 1 == bill.getDynamicObjectCollection(entryEntityProp).get(i + 1).getInt("seq")){
                                // Pre-increment consumes the far row, so the loop's own i++ then
                                // moves past it and it is not visited twice.
                                DynamicObject swapFarEndRow = bill.getDynamicObjectCollection(entryEntityProp).get(++i);
                                // The far leg gets the same buy-before-sell rule as the near row.
                                if (EmptyUtil.isNoEmpty(swapFarEndRow.getBigDecimal(buyAmountProp))) {
                                    swapFarEndRow.set(currencyProp, swapFarEndRow.get(buyCurrencyProp));
                                    swapFarEndRow.set(restAmtProp, swapFarEndRow.get(buyAmountProp));
                                } else if (EmptyUtil.isNoEmpty(swapFarEndRow.getBigDecimal(sellAmountProp))) {
                                    swapFarEndRow.set(currencyProp, swapFarEndRow.get(sellCurrencyProp));
                                    swapFarEndRow.set(restAmtProp, swapFarEndRow.get(sellAmountProp));
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
