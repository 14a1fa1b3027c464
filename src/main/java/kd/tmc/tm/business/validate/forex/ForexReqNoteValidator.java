/*
 * Checks that forex trade bills created from a request note (tm_reqnote) do not, together with the
 * other trades created from the same request entry, exceed that entry's requested buy or sell
 * amount. For each bill, validate requires protecttype, limits the check to the four forex product
 * types and flags abandoned bills. It then loads the matching request entry using field names from
 * ReqNoteHelper and loads the other tm_forex trades with the same sourcebillid whose status is not
 * excluded. calcPushAmount then totals those trades plus the current bill in the currency of each
 * limit.
 */
package kd.tmc.tm.business.validate.forex;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.helper.ForexHelper;
import kd.tmc.tm.common.helper.ReqNoteHelper;
import kd.tmc.tm.common.validator.Validator;

public class ForexReqNoteValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("billstatus");
        selector.add("amount");
        selector.add("sellamount");
        selector.add("currency");
        selector.add("sellcurrency");
        selector.add("reqnoteno");
        selector.add("sourcebillid");
        selector.add("protecttype");
        selector.add("abandoned");

        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject tradeBill = entity.getDataEntity();
            // When Validator returns a message for protecttype, the bill is reported with that
            // message and none of the later checks run, because they all need the product type.
            String errorMsg = Validator.validateAndReturnErrorMsg(tradeBill, "billno", new String[]{"protecttype"});
            if (EmptyUtil.isNoEmpty(errorMsg)) {
                this.addErrorMessage(entity, errorMsg);
            } else {
                DynamicObject productType = tradeBill.getDynamicObject("protecttype");
                String productTypeId = productType.getString("id");
                // Bills of any other product type pass this validator without further checks.
                if (!ProductTypeEnum.FOREXSPOT.getId().equals(productTypeId) && !ProductTypeEnum.FOREXFORWARD.getId().equals(productTypeId) && !ProductTypeEnum.FOREXSWAPS.getId().equals(productTypeId) && !ProductTypeEnum.FOREXOPTION.getId().equals(productTypeId)) {
                    continue;
                }

                // An abandoned bill gets this error but is not skipped, so its amount checks below
                // still run.
                if (tradeBill.getBoolean("abandoned")) {
                    this.addErrorMessage(entity, ResManager.loadKDString("该交易单关联的上游申请单已关闭，无法执行后续操作。", "BusinessBillSettleOpValidator_15", "tmc-tm-business", new Object[0]));
                }

                String reqNoteNo = tradeBill.getString("reqnoteno");
                // The limit checks run only for bills that carry a request note number and have
                // both amount and sellamount set.
                if (!EmptyUtil.isEmpty(reqNoteNo) && !EmptyUtil.isAnyoneEmpty(tradeBill.getBigDecimal("amount"), tradeBill.getBigDecimal("sellamount"))) {
                    
                    // ReqNoteHelper gives the entry name and the field names for the product type.
                    // Each field name is prefixed with the entry name so that the query returns
                    // entry-level values; for example, entry x and field y become x.y.
                    String entryEntityProp = ReqNoteHelper.entryEntityProp(productTypeId);
                    String buyAmountProp = ReqNoteHelper.buyAmountProp(productTypeId);
                    String sellAmountProp = ReqNoteHelper.sellAmountProp(productTypeId);
                    buyAmountProp = entryEntityProp + "." + buyAmountProp;
                    sellAmountProp = entryEntityProp + "." + sellAmountProp;
                    String buyCurrencyProp = ReqNoteHelper.buyCurrencyProp(productTypeId);
                    String sellCurrencyProp = ReqNoteHelper.sellCurrencyProp(productTypeId);
                    buyCurrencyProp = entryEntityProp + "." + buyCurrencyProp;
                    sellCurrencyProp = entryEntityProp + "." + sellCurrencyProp;
                    
                    // The note is matched by billno and by an entry id equal to the trade's
                    // sourcebillid, so sourcebillid identifies the request entry the trade was
                    // created from.
                    QFilter reqNoteFilter = (new QFilter("billno", "=", reqNoteNo)).and(new QFilter(entryEntityProp + ".id", "=", tradeBill.get("sourcebillid")));
                    DynamicObject reqBill = QueryServiceHelper.queryOne("tm_reqnote", "billno," + buyAmountProp + "," + sellAmountProp + "," + buyCurrencyProp + "," + sellCurrencyProp, reqNoteFilter.toArray());
                    // When no matching request entry exists, the bill is not checked against any
                    // limit.
                    if (reqBill == null) {
                        continue;
                    }

                    List<String> excludeStatus = ForexHelper.getRequetsNoteWbExcludeStatus();
                    // The current bill is excluded by its primary key so that its stored copy is
                    // not counted. calcPushAmount adds its in-memory amounts instead.
                    QFilter qFilter = (new QFilter("sourcebillid", "=", tradeBill.get("sourcebillid"))).and("id", "!=", tradeBill.getPkValue());
                    // When the excluded-status list is empty, trades in every status count toward
                    // the total.
                    if (EmptyUtil.isNoEmpty(excludeStatus)) {
                        qFilter.and("billstatus", "not in", excludeStatus);
                    }

                    DynamicObjectCollection col = QueryServiceHelper.query("tm_forex", "billno,currency,sellcurrency,amount,sellamount", qFilter.toArray());
                    // Both currencies must be present on the request entry. If Validator returns a
                    // message for them, that message replaces the amount checks.
                    errorMsg = Validator.validateAndReturnErrorMsg(reqBill, "billno", new String[]{buyCurrencyProp, sellCurrencyProp});
                    if (EmptyUtil.isNoEmpty(errorMsg)) {
                        this.addErrorMessage(entity, errorMsg);
                    } else {
                        // Each limit is checked only when the entry has that amount. The buy and
                        // sell checks are independent, so one bill can receive the same message
                        // twice.
                        if (EmptyUtil.isNoEmpty(reqBill.getBigDecimal(buyAmountProp))) {
                            BigDecimal buyAmount = reqBill.getBigDecimal(buyAmountProp);
                            BigDecimal pushAmount = this.calcPushAmount(tradeBill, buyCurrencyProp, reqBill, col, excludeStatus);
                            // Reaching the limit exactly is allowed. For example, with a requested
                            // buy amount of 1000, other trades totalling 600 in that currency and
                            // a current bill of 500, the total of 1100 exceeds 1000 and the bill
                            // is rejected.
                            if (pushAmount.compareTo(buyAmount) > 0) {
                                this.addErrorMessage(entity, ResManager.loadKDString("申请单下推生成的交易单，交易金额不允许超出申请总额。", "ForexReqNoteValidator_0", "tmc-tm-business", new Object[0]));
                            }
                        }

                        if (EmptyUtil.isNoEmpty(reqBill.getBigDecimal(sellAmountProp))) {
                            BigDecimal sellAmount = reqBill.getBigDecimal(sellAmountProp);
                            BigDecimal pushAmount = this.calcPushAmount(tradeBill, sellCurrencyProp, reqBill, col, excludeStatus);
                            if (pushAmount.compareTo(sellAmount) > 0) {
                                this.addErrorMessage(entity, ResManager.loadKDString("申请单下推生成的交易单，交易金额不允许超出申请总额。", "ForexReqNoteValidator_0", "tmc-tm-business", new Object[0]));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Totals, in the currency held by the given request field, what the other trades and the
     * current bill have taken from the request entry. Each trade contributes its amount when its
     * buy currency matches; otherwise it contributes its sellamount when its sell currency
     * matches. A trade never contributes both.
     */
    private BigDecimal calcPushAmount(DynamicObject tradeBill, String currencyProp, DynamicObject reqBill, DynamicObjectCollection col, List<String> excludeStatus) {
        BigDecimal pushAmount = BigDecimal.ZERO;
        // Query rows hold the currency field as an id, so it is read directly as a long.
        long currencyId = reqBill.getLong(currencyProp);

        // 已下推的其他交易单按币种累计金额
        for (DynamicObject dbTradeBill : col) {
            // Other trades that are missing any of the two currencies or two amounts are ignored.
            if (EmptyUtil.isAnyoneEmpty(dbTradeBill.get("currency"), dbTradeBill.get("sellcurrency"), dbTradeBill.get("amount"), dbTradeBill.get("sellamount"))) {
                continue;
            }
            if (currencyId == dbTradeBill.getLong("currency")) {
                pushAmount = pushAmount.add(dbTradeBill.getBigDecimal("amount"));
                // The continue makes the buy side win when both of a trade's currencies equal the
                // request currency, so that amount is counted only once.
                continue;
            }
            if (currencyId == dbTradeBill.getLong("sellcurrency")) {
                pushAmount = pushAmount.add(dbTradeBill.getBigDecimal("sellamount"));
            }
        }

        // 加上当前交易单的金额
        if ((EmptyUtil.isEmpty(excludeStatus) || !excludeStatus.contains(tradeBill.getString("billstatus"))) && !EmptyUtil.isAnyoneEmpty(tradeBill.get("currency"), tradeBill.get("sellcurrency"), tradeBill.get("amount"), tradeBill.get("sellamount"))) {
            // The current bill counts only when its status is outside the excluded list and all
            // four fields are set. Its currencies are loaded objects, so their ids are read
            // through getDynamicObject, unlike the query rows above.
            if (currencyId == tradeBill.getDynamicObject("currency").getLong("id")) {
                pushAmount = pushAmount.add(tradeBill.getBigDecimal("amount"));
            } else if (currencyId == tradeBill.getDynamicObject("sellcurrency").getLong("id")) {
                pushAmount = pushAmount.add(tradeBill.getBigDecimal("sellamount"));
            }
        }

        // The result is zero when no trade matches the currency.
        return pushAmount;
    }

}
