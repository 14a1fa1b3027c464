/*
 * Runs the save and submit checks for forex trade bills. It checks that settledate is not before
 * bizdate, that the buy and sell currencies agree with the linked request entry, and that the
 * relevant delivery dates fall on the chosen work calendars. validate runs all three checks on
 * every bill and collects their errors. buyAndSellCurrencyValidate looks up the request entry by
 * note number and sourcebillid. validateDeliveryDateInCalendar passes the calendartype and the
 * calendar ids from CalendarHelper to WorkdayCalDispatchHelper.
 */
package kd.tmc.tm.business.validate.forex;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.wc.WorkdayCalDispatchHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.helper.CalendarHelper;
import kd.tmc.tm.common.helper.ReqNoteHelper;

/**
 * 外汇交易单 -- 保存、提交
 *
 */
public class ForexSaveOrSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The selector includes the far, start and end date fields, because
        // validateDeliveryDateInCalendar reads those fields from the loaded bill by name.
        List<String> sic = super.getSelector();
        sic.add("bizdate");
        sic.add("settledate");
        sic.add("currency");
        sic.add("sellcurrency");
        sic.add("tradedirect");
        sic.add("reqnoteno");
        sic.add("sourcebillid");
        sic.add("billno");
        sic.add("protecttype");
        sic.add("tradetype");
        sic.add("adjustsettledate");
        sic.add("workingplan");
        sic.add("calendartype");
        sic.add("settledate_far");
        sic.add("adjustsettledate_far");
        sic.add("settledate_start");
        sic.add("settledate_end");
        sic.add("adjsettledate_start");
        sic.add("adjsettledate_end");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] DataEntity) throws KDBizException {
        for (ExtendedDataEntity data : DataEntity) {
            DynamicObject bill = data.getDataEntity();

            // 交割日需大于等于交易日
            Date bizdate = bill.getDate("bizdate");
            Date settledate = bill.getDate("settledate");
            // A settlement date on the trade date itself is allowed. If either date is missing,
            // this check is skipped.
            if (!EmptyUtil.isAnyoneEmpty(bizdate, settledate) && settledate.before(bizdate)) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("交割日需大于等于交易日。",
                                "ForexSubmitOpValidator_7",
                                "tmc-tm-business"));
            }

            // The currency check runs whatever the date check found, so one bill can collect
            // several errors.
            buyAndSellCurrencyValidate(data, bill);

            // 根据日历得到业务系统里选择的工作日系统Id
            DynamicObjectCollection col = CalendarHelper.get(bill);
            // 选择查询的日历不为空，则做根据日历查询，检查交割日及调整后交割日期是否在日历范围内查询为休息日或节假日
            if (EmptyUtil.isNoEmpty(col)) {
                // The calendar ids are collected through a set, so a calendar listed twice is
                // checked once. For example, rows referring to 5, 5 and 7 yield the ids 5 and 7.
                Long[] ids = col.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet()).toArray(new Long[0]);
                // The settlement date and the adjusted settlement date are checked for every
                // product type. Forward and swap bills also have their extra dates checked below.
                validateDeliveryDateInCalendar(data, ids, "settledate");
                validateDeliveryDateInCalendar(data, ids, "adjustsettledate");

                DynamicObject productType = bill.getDynamicObject("protecttype");
                // Without a product type, only the two base dates are checked.
                if (EmptyUtil.isNoEmpty(productType)) {
                    String productTypeId = productType.getString("id");
                    // 外汇远期交易校验起始日、到期日
                    if (ProductTypeEnum.FOREXFORWARD.getId().equals(productTypeId)) {
                        validateDeliveryDateInCalendar(data, ids, "settledate_start");
                        validateDeliveryDateInCalendar(data, ids, "settledate_end");
                        validateDeliveryDateInCalendar(data, ids, "adjsettledate_start");
                        validateDeliveryDateInCalendar(data, ids, "adjsettledate_end");
                    }
                    // 外汇掉期交易校验远期交割日、远期调整后交割日
                    if (ProductTypeEnum.FOREXSWAPS.getId().equals(productTypeId)) {
                        validateDeliveryDateInCalendar(data, ids, "settledate_far");
                        validateDeliveryDateInCalendar(data, ids, "adjustsettledate_far");
                    }
                }
            }
        }
    }


    /**
     * 买入币种/卖出币种需要与关联申请单上的保持一致
     */
    private void buyAndSellCurrencyValidate(ExtendedDataEntity data, DynamicObject bill) {
        String reqNoteNo = bill.getString("reqnoteno");
        long sourceBillId = bill.getLong("sourcebillid");
        // A bill without a request note number or source id is not linked to a request entry, so
        // there is nothing to compare against.
        if (EmptyUtil.isAnyoneEmpty(reqNoteNo, sourceBillId)) {
            return;
        }
        DynamicObject leftCurrency = bill.getDynamicObject("currency");
        DynamicObject rightCurrency = bill.getDynamicObject("sellcurrency");
        String tradeDirect = bill.getString("tradedirect");
        DynamicObject productType = bill.getDynamicObject("protecttype");
        // If any of these four values is missing, the comparison is skipped without an error.
        if (EmptyUtil.isAnyoneEmpty(leftCurrency, rightCurrency, tradeDirect, productType)) {
            return;
        }
        String productTypeId = productType.getString("id");

        // 关联申请单对应分录名称
        String entryEntityProp = ReqNoteHelper.entryEntityProp(productTypeId);

        // 买入币种、卖出币种字段名称
        String buyCurrencyProp = ReqNoteHelper.buyCurrencyProp(productTypeId);
        String sellCurrencyProp = ReqNoteHelper.sellCurrencyProp(productTypeId);
        buyCurrencyProp = entryEntityProp + "." + buyCurrencyProp;
        sellCurrencyProp = entryEntityProp + "." + sellCurrencyProp;

        // The lookup matches the note by billno and by an entry id equal to sourcebillid, the same
        // way the request-amount check does.
        QFilter reqNoteFilter = new QFilter("billno", "=", reqNoteNo).and(new QFilter(entryEntityProp + ".id", "=", sourceBillId));
        DynamicObject reqBill = QueryServiceHelper.queryOne("tm_reqnote", "billno," + buyCurrencyProp + "," + sellCurrencyProp, reqNoteFilter.toArray());
        if (reqBill == null) {
            return;
        }

        // If the request entry lacks either currency, the bill is not compared.
        if (EmptyUtil.isAnyoneEmpty(reqBill.get(buyCurrencyProp), reqBill.get(sellCurrencyProp))) {
            return;
        }
        long buyCurrencyId = reqBill.getLong(buyCurrencyProp);
        long sellCurrencyId = reqBill.getLong(sellCurrencyProp);

        // For options, buying a call or selling a put requires currency to equal the entry's buy
        // currency and sellcurrency to equal its sell currency. Selling a call or buying a put
        // requires the swapped pairing. For example, with an entry that buys A and sells B, a sold
        // call must have currency B and sellcurrency A.
        if (ProductTypeEnum.FOREXOPTION.getId().equals(productTypeId)) {
            String tradeType = bill.getString("tradetype");
            if (((OptionsTradeTypeEnum.call.getValue().equals(tradeType) && TradeDirectionEnum.buy.getValue().equals(tradeDirect)) || (OptionsTradeTypeEnum.put.getValue().equals(tradeType) && TradeDirectionEnum.sell.getValue().equals(tradeDirect))) && (leftCurrency.getLong("id") != buyCurrencyId || rightCurrency.getLong("id") != sellCurrencyId)) {
                this.addErrorMessage(data, loadKDString_currencyDifferent());
            } else if (((OptionsTradeTypeEnum.call.getValue().equals(tradeType) && TradeDirectionEnum.sell.getValue().equals(tradeDirect)) || (OptionsTradeTypeEnum.put.getValue().equals(tradeType) && TradeDirectionEnum.buy.getValue().equals(tradeDirect))) && (leftCurrency.getLong("id") != sellCurrencyId || rightCurrency.getLong("id") != buyCurrencyId)) {
                this.addErrorMessage(data, loadKDString_currencyDifferent());
            }
        } else if (ProductTypeEnum.FOREXSPOT.getId().equals(productTypeId) || ProductTypeEnum.FOREXFORWARD.getId().equals(productTypeId) || ProductTypeEnum.FOREXSWAPS.getId().equals(productTypeId)) {
            // For spot, forward and swap bills, only the direction decides the pairing: "buy"
            // expects the entry's order and "sell" expects it swapped. Any other direction value,
            // or any other product type, adds no error.
            if ("buy".equals(tradeDirect) && (leftCurrency.getLong("id") != buyCurrencyId || rightCurrency.getLong("id") != sellCurrencyId)) {
                this.addErrorMessage(data, loadKDString_currencyDifferent());
            } else if ("sell".equals(tradeDirect) && (leftCurrency.getLong("id") != sellCurrencyId || rightCurrency.getLong("id") != buyCurrencyId)) {
                this.addErrorMessage(data, loadKDString_currencyDifferent());
            }
        }
    }

    private String loadKDString_currencyDifferent() {
        return ResManager.loadKDString("买入币种/卖出币种与关联申请单不一致，请修改。", "ForexSubmitOpValidator_15", "tmc-tm-business");
    }

    /**
     * A date field with no value passes. Otherwise, the bill gets an error naming the field unless
     * the helper reports the date as on one of the given calendars.
     */
    private void validateDeliveryDateInCalendar(ExtendedDataEntity data, Long[] wcIds, String dateProp) {
        DynamicObject bill = data.getDataEntity();
        Date deliveryDate = bill.getDate(dateProp);
        if (deliveryDate == null) {
            return;
        }
        // The bill's calendartype is passed along with the calendar ids, and the helper's result
        // alone decides the outcome.
        if (WorkdayCalDispatchHelper.isOnWorkCalendar(bill.getString("calendartype"), wcIds, deliveryDate)) {
            return;
        }
        this.addErrorMessage(data, deliveryDateNotInCalendar(bill, dateProp));
    }

    /**
     * The %s placeholder is filled with the field's display name in the current locale, so the
     * message names the specific date field that failed, such as settledate.
     */
    private String deliveryDateNotInCalendar(DynamicObject bill, String prop) {
        return ResManager.loadKDString("“%s”不在选择的日历范围内，请更新日历或重新选择日历。",
                "ForexSubmitOpValidator_16",
                "tmc-tm-business",
                new Object[]{bill.getDataEntityType().getProperties().get(prop).getDisplayName().getLocaleValue()});
    }
}
