/*
 * Recomputes, for each request note, how much of each entry row has already been turned into forex
 * trade bills (tm_forex rows whose sourcebillid is the row id), how much of that is finished and
 * how much is left, then saves the notes. The product type picks, through ReqNoteHelper, which
 * entry collection and which amount, currency and tally fields are read and written, so one loop
 * serves every entry kind. getSelector loads the fields of all entry kinds, because the entry used
 * is only known per bill inside process. Nothing is saved until every bill has been handled.
 */
package kd.tmc.tm.business.opservice.requestnote;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.helper.ForexHelper;
import kd.tmc.tm.common.helper.ReqNoteHelper;
import kd.tmc.tm.common.validator.Validator;

/**
 * Description: 申请单更新操作服务实现
 *
 */
public class ReqNoteUpdateService extends AbstractTmcBizOppService {
    /**
     * The list covers the entry rows and tally fields of all four entry kinds, since which one
     * process uses depends on each bill's product type.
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
        selector.add("modifytime");
        return selector;
    }

    /**
     * Each bill is validated and tallied in turn, and the whole array is written back with one
     * update at the end; a validation failure throws out of the loop before that update, so no
     * bill in the batch is saved.
     */
    @Override
    public void process(DynamicObject[] entities) throws KDException {

        for(DynamicObject bill : entities){
            DynamicObject productType = bill.getDynamicObject("producttype");
            // producttype must be set before its id is read on the next line; otherwise the
            // validator throws and the batch is left unsaved.
            Validator.validateAndThrowException(bill,"billno",new String[]{"producttype"});
            String productTypeId = productType.getString("id");

            // The product type id decides which entry collection holds the rows, and the same id
            // picks every property name below, so all reads and writes stay within one entry kind.
            String entryEntityProp = ReqNoteHelper.entryEntityProp(productTypeId);
            Validator.validateAndThrowException(bill,"billno",new String[]{entryEntityProp});

            // Entry row ids are the key that links a trade bill back to its row, so one query per
            // bill fetches the trades of all its rows.
            Set<Object> rowIds = bill.getDynamicObjectCollection(entryEntityProp).stream().map(e -> e.get("id")).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("sourcebillid","in",rowIds);

            //排除指定状态的交易单
            List<String> excludeStatus = ForexHelper.getRequetsNoteWbExcludeStatus();
            // The status filter is added only when the configured list is non-empty; with an empty
            // list every trade bill linked to the rows counts.
            if (EmptyUtil.isNoEmpty(excludeStatus)) {
                qFilter.and("billstatus", "not in", excludeStatus);
            }

            DynamicObjectCollection col = QueryServiceHelper
                    .query("tm_forex","billno,sourcebillid,currency,sellcurrency,amount,sellamount,billstatus",qFilter.toArray());

            // Groups trades by source row; a row with no trades gets null from the map, which
            // leaves its pushed and finished totals at zero and its rest equal to its full amount.
            Map<Long,List<DynamicObject>> groupedMap = col.stream().collect(Collectors.groupingBy(o->o.getLong("sourcebillid")));

            String buyAmountProp = ReqNoteHelper.buyAmountProp(productTypeId);
            String sellAmountProp = ReqNoteHelper.sellAmountProp(productTypeId);

            String currencyProp = ReqNoteHelper.currencyProp(productTypeId);
            String buyCurrencyProp = ReqNoteHelper.buyCurrencyProp(productTypeId);
            String sellCurrencyProp = ReqNoteHelper.sellCurrencyProp(productTypeId);

            String pushedAmtProp = ReqNoteHelper.pushedAmtProp(productTypeId);
            String restAmtProp = ReqNoteHelper.restAmtProp(productTypeId);
            String finishedAmtProp = ReqNoteHelper.finishedAmtProp(productTypeId);
            // An index loop rather than for-each because a swap near-end row may consume the
            // following far-end row by advancing i.
            for(int i = 0; i < bill.getDynamicObjectCollection(entryEntityProp).size();i++) {
                DynamicObject row = bill.getDynamicObjectCollection(entryEntityProp).get(i);
                long rowId = row.getLong("id");
                // The accumulators start at zero for each row; when the row has neither a buy nor
                // a sell amount they stay zero and none of the row's fields are written, though a
                // following far-end row may still receive them.
                BigDecimal rowPushAmount = BigDecimal.ZERO;
                BigDecimal restAmount = BigDecimal.ZERO;
                BigDecimal finishedAmount = BigDecimal.ZERO;

                // The buy side wins: the sell amount is used only when the buy amount is empty,
                // and the chosen side's currency becomes the row's tally currency.
                if (EmptyUtil.isNoEmpty(row.getBigDecimal(buyAmountProp))){
                    // 查询金额或转成金额
                    BigDecimal buyAmount = row.getBigDecimal(buyAmountProp);
                    // 查询货币
                    DynamicObject buyCurrency = row.getDynamicObject(buyCurrencyProp);
                    long buyCurrencyId = buyCurrency.getLong("id");
                    List<DynamicObject> list = groupedMap.get(rowId);

                    if(EmptyUtil.isNoEmpty(list)){
                        for(DynamicObject trade : list){
                            // Trades missing either currency are skipped entirely and add to
                            // neither total.
                            if (EmptyUtil.isAnyoneEmpty(trade.get("currency"),trade.get("sellcurrency"))) {
                                continue;
                            }
                            // A trade counts toward the row in whichever leg matches the row's
                            // currency: its buy amount when its buy currency matches, its sell
                            // amount when its sell currency matches; trades in SURVIVAL or FINISH
                            // status also add to the finished total.
                            if(trade.getLong("currency") == buyCurrencyId){
                                rowPushAmount = rowPushAmount.add(trade.getBigDecimal("amount"));
                                if(TcBillStatusEnum.SURVIVAL.getValue().equals(trade.get("billstatus")) || TcBillStatusEnum.FINISH.getValue().equals(trade.get("billstatus"))){
                                    finishedAmount = finishedAmount.add(trade.getBigDecimal("amount"));
                                }
                            }
                            if(trade.getLong("sellcurrency") == buyCurrencyId){
                                rowPushAmount = rowPushAmount.add(trade.getBigDecimal("sellamount"));

                                // 对已完成的交易单金额进行累加
                                if(TcBillStatusEnum.SURVIVAL.getValue().equals(trade.get("billstatus")) || TcBillStatusEnum.FINISH.getValue().equals(trade.get("billstatus"))){
                                    finishedAmount = finishedAmount.add(trade.getBigDecimal("sellamount"));
                                }
                            }

                        }
                    }
                    // Rest is the row amount minus everything pushed, floored at zero. Example:
                    // buy amount 1000 USD, one finished trade buying 400 USD and one pending trade
                    // selling 700 USD give pushed 1100, finished 400 and rest 1000 − 1100 = −100,
                    // stored as 0.
                    restAmount = buyAmount.subtract(rowPushAmount);
                    restAmount = restAmount.compareTo(BigDecimal.ZERO) > 0?restAmount:BigDecimal.ZERO;
                    row.set(currencyProp,buyCurrency);
                    row.set(pushedAmtProp,rowPushAmount);
                    row.set(restAmtProp,restAmount);
                    row.set(finishedAmtProp,finishedAmount);
                }else if(EmptyUtil.isNoEmpty(row.getBigDecimal(sellAmountProp))){
                    // 查询金额或转成金额
                    BigDecimal sellAmount = row.getBigDecimal(sellAmountProp);
                    // 查询货币
                    DynamicObject sellCurrency = row.getDynamicObject(sellCurrencyProp);
                    long sellCurrencyId = sellCurrency.getLong("id");
                    List<DynamicObject> list = groupedMap.get(rowId);

                    if(EmptyUtil.isNoEmpty(list)){
                        for(DynamicObject trade : list){
                            if (EmptyUtil.isAnyoneEmpty(trade.get("currency"),trade.get("sellcurrency"))) {
                                continue;
                            }
                            // Same matching as on the buy side but against the row's sell
                            // currency, so a trade is counted by currency whichever of its legs
                            // matches.
                            if(trade.getLong("currency") == sellCurrencyId){
                                rowPushAmount = rowPushAmount.add(trade.getBigDecimal("amount"));
                                // 对已完成的交易单金额进行累加
                                if(TcBillStatusEnum.SURVIVAL.getValue().equals(trade.get("billstatus")) || TcBillStatusEnum.FINISH.getValue().equals(trade.get("billstatus"))){
                                    finishedAmount = finishedAmount.add(trade.getBigDecimal("amount"));
                                }
                            }
                            if(trade.getLong("sellcurrency") == sellCurrencyId){
                                rowPushAmount = rowPushAmount.add(trade.getBigDecimal("sellamount"));
                                // 对已完成的交易单金额进行累加
                                if(TcBillStatusEnum.SURVIVAL.getValue().equals(trade.get("billstatus")) || TcBillStatusEnum.FINISH.getValue().equals(trade.get("billstatus"))){
                                    finishedAmount = finishedAmount.add(trade.getBigDecimal("sellamount"));
                                }
                            }

                        }
                    }
                    // Same floor at zero as on the buy side.
                    restAmount = sellAmount.subtract(rowPushAmount);
                    restAmount = restAmount.compareTo(BigDecimal.ZERO) > 0?restAmount:BigDecimal.ZERO;
                    row.set(currencyProp,row.get(sellCurrencyProp));
                    row.set(pushedAmtProp,rowPushAmount);
                    row.set(restAmtProp,restAmount);
                    row.set(finishedAmtProp,finishedAmount);
                }

                // For swaps, when a row at i+1 exists (size ≥ i+2), is tagged farend and has a seq
                // directly following this row's, it is treated as the far leg of this row and
                // takes this row's pushed, rest and finished values instead of its own tally.
                if(ProductTypeEnum.FOREXSWAPS.getId().equals(productTypeId) && bill.getDynamicObjectCollection(entryEntityProp).size() >= i+2){
                    if("farend".equals(bill.getDynamicObjectCollection(entryEntityProp).get(i+1).get("end")) && row.getInt("seq") + 1 == bill.getDynamicObjectCollection(entryEntityProp).get(i+1).getInt("seq")){
                            // Advancing i here makes the for loop skip the far-end row, so it is
                            // never tallied against its own amount and the values copied from the
                            // near leg are not overwritten.
                            i++;
                            DynamicObject nextRow = bill.getDynamicObjectCollection(entryEntityProp).get(i);

                            // The far-end row keeps its own currency, picked by the same buy-first
                            // rule, while the amounts come from the near leg; if it has neither
                            // amount it is left untouched.
                            if(EmptyUtil.isNoEmpty(nextRow.getBigDecimal(buyAmountProp))){
                                // 设推单金额
                                nextRow.set(currencyProp,nextRow.get(buyCurrencyProp));
                                nextRow.set(pushedAmtProp,rowPushAmount);
                                nextRow.set(restAmtProp,restAmount);
                                nextRow.set(finishedAmtProp,finishedAmount);
                            }else if(EmptyUtil.isNoEmpty(nextRow.getBigDecimal(sellAmountProp))){
                                // 设推单金额
                                nextRow.set(currencyProp,nextRow.get(sellCurrencyProp));
                                nextRow.set(pushedAmtProp,rowPushAmount);
                                nextRow.set(restAmtProp,restAmount);
                                nextRow.set(finishedAmtProp,finishedAmount);
                            }
                    }
                }

            }
        }
        // One update writes the recalculated entry rows of every bill in the batch.
        SaveServiceHelper.update(entities);
    }


}
