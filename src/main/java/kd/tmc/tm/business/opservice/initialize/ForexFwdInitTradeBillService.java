/*
 * Builds an unsaved forex forward trade bill ("tm_forex_forward") from an initialization bill and
 * hands it back to the caller. genTradeBill first gives the new bill a global id and a code-rule
 * number. It then copies the whitelisted fields in PROPS and, when a credit limit is chosen,
 * records credit use against the new id. Settlement dates, terms and adjusted dates are derived
 * from the init bill's work calendars, and amounts come from the two "entry_bs" rows. Order
 * matters: setBizType reads fields set earlier, and the shared "term" field is written twice.
 */
package kd.tmc.tm.business.opservice.initialize;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.CalendarTypeEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcAttachmentHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.helper.CalendarHelper;

public class ForexFwdInitTradeBillService {

    /**
     * Property names taken unchanged from the init bill, only when the trade bill type also
     * defines them; every other field is derived below, and some of these (such as "amount") are
     * overwritten later.
     */
    private static final Set<String> PROPS = new HashSet<>(6);

    static {
        // Fixed Fields
        PROPS.add("org");
        PROPS.add("bizdate");
        PROPS.add("contractnumber");
        PROPS.add("dateadjustmethod");
        // BasicInfo Fields
        PROPS.add("counterparty");
        PROPS.add("pricerule");
        PROPS.add("currency");
        PROPS.add("tradedirect");
        PROPS.add("amount");
        PROPS.add("isoversea");
        PROPS.add("deliveryway");
        // CreditLimit Fields
        PROPS.add("creditvariety");
        PROPS.add("credituse");
        // Settle Fields
        PROPS.add("fxquote");
        PROPS.add("pair");
        PROPS.add("settlecurrency");
        PROPS.add("isdaterange");
        PROPS.add("calendartype");
    }

    /**
     * Precondition: "entry_bs" has at least two rows, because row 0 supplies the buy amount and
     * row 1 supplies the sell amount and currency; with fewer rows the get(1) calls fail. Throws
     * KDBizException when no bill number can be produced or the org has no base currency
     * configured.
     */
    public static DynamicObject genTradeBill(DynamicObject bill) {

        DynamicObject tradeBill = TmcDataServiceHelper.newDynamicObject("tm_forex_forward");
        // The id is fixed before anything else because the credit limit record and the attachment
        // copy are both keyed by it, and both happen before the bill exists in the database.
        long tradeBillId = DB.genGlobalLongId();
        tradeBill.set("id", tradeBillId);
        tradeBill.set("isgeneratebyinitbill", true);
        tradeBill.set("initbillid", bill.get("id"));

        // Get BillNo
        String billNo = CodeRuleServiceHelper.getNumber("tm_forex_forward", tradeBill, null);
        // An empty number means the code rule could not produce one; failing here stops before any
        // credit limit is used.
        if (EmptyUtil.isEmpty(billNo)) {
            throw new KDBizException(
                    ResManager.loadKDString("请确认已正确设置外汇远期交易单据编码规则，否则无法结束初始化。", "ForexFwdInitTradeBillService_0",
                            "tmc-tm-business", new Object[0]));
        }

        // Set Property
        {
            DataEntityPropertyCollection properties = tradeBill.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                // Both sides must define the property; a field present only on the trade bill is
                // left at its default.
                if (PROPS.contains(name) && bill.containsProperty(name)) {
                    tradeBill.set(name, bill.get(name));
                }
            }
        }

        // CreditLimit
        {
            // The credit block runs only when the init bill has a credit limit selected; otherwise
            // "iscredituse" stays unset.
            if (EmptyUtil.isNoEmpty(bill.get("credituse"))) {
                // Looks for an existing credit use record tied to this init bill and limit so its
                // ratio can be reused; when none exists the ratio falls back to
                // Constants.ONE_HUNDRED.
                DynamicObject creditUse = QueryServiceHelper.queryOne("cfm_credituse", "creditRatio",
                        new QFilter("sourceBillId", "=", bill.getPkValue()).and("creditLimit", "=",
                                bill.getDynamicObject("credituse").getPkValue()).toArray());
                tradeBill.set("iscredituse", true);
                CreditLimitUseBean useBean = new CreditLimitUseBean();
                useBean.setPkId(tradeBillId);
                useBean.setPreOccupy(false);
                useBean.setEntityName("tm_forex_forward");
                // Reads org, counterparty, currency and creditvariety from the trade bill, so the
                // property copy above must already have run.
                useBean.setOrgId(tradeBill.getDynamicObject("org").getLong("id"));
                DynamicObject counterparty = tradeBill.getDynamicObject("counterparty");
                // fin org
                QFilter qFilter = new QFilter("id", "=", counterparty.getDynamicObject("party").getPkValue());
                DynamicObject finOrg = TmcDataServiceHelper.loadSingle("bd_finorginfo", "id", new QFilter[]{qFilter});
                useBean.setFinOrgId(finOrg.getLong("id"));
                useBean.setCurrencyId(tradeBill.getDynamicObject("currency").getLong("id"));
                useBean.setCreditTypeId(tradeBill.getDynamicObject("creditvariety").getLong("id"));
                // The first "entry_bs" row's amount serves as both the maximum and the business
                // amount of the credit use.
                BigDecimal amount = bill.getDynamicObjectCollection("entry_bs").get(0).getBigDecimal("amount_bs");
                useBean.setMaxAmt(amount);
                useBean.setCreditRatio(creditUse != null ? creditUse.getBigDecimal("creditRatio") : Constants.ONE_HUNDRED);
                useBean.setBizAmt(amount);
                DynamicObject creditLimit = tradeBill.getDynamicObject("credituse");
                useBean.setCreditLimitId(creditLimit.getLong("id"));
                useBean.setCreditLimitNo(creditLimit.getString("number"));
                // Records the credit use under the new trade bill id, with entity
                // "tm_forex_forward" and no pre-occupation.
                CreditLimitServiceHelper.autoUseCreditLimit(useBean);
            }
        }

        // calculate settle day.
        DynamicObjectCollection workCalendars = CalendarHelper.get(bill);

        // Creator and modifier are the current request user, and both timestamps share one Date so
        // they are equal.
        tradeBill.set("creator", RequestContext.get().getCurrUserId());
        tradeBill.set("modifier", RequestContext.get().getCurrUserId());
        Date currentDate = new Date();
        tradeBill.set("modifytime", currentDate);
        tradeBill.set("createtime", currentDate);
        tradeBill.set("billno", billNo);
        tradeBill.set("billstatus", TcBillStatusEnum.SAVE.getValue());

        // 交易类型
        DynamicObject tradeType = TmcDataServiceHelper.loadSingleFromCache(ProductTypeEnum.FOREXFORWARD.getId(),
                "tbd_tradetype",
                "id,number,name");
        tradeBill.set("protecttype", tradeType);

        // settle day.
        tradeBill.set("settledate", bill.get("deliverydate"));
        tradeBill.set("settledate_start", bill.get("deliverydate_start"));
        tradeBill.set("settledate_end", bill.get("deliverydate_end"));
        // Two days matches the fixed delay of 2 that setTerm passes when computing the term start.
        tradeBill.set("settledelay", 2);
        setTerm(workCalendars, tradeBill, "settledate", "term");
        // Both this call and the one above write "term"; when "settledate_start" is set, its term
        // replaces the one computed from "settledate", because setTerm returns early without
        // writing when the date is empty.
        setTerm(workCalendars, tradeBill, "settledate_start", "term");
        setTerm(workCalendars, tradeBill, "settledate_end", "term_end");
        // Each adjusted date is written only when both the date and "dateadjustmethod" are
        // present.
        setAdjDeliveryDate(workCalendars, tradeBill, "settledate", "adjustsettledate");
        setAdjDeliveryDate(workCalendars, tradeBill, "settledate_start", "adjsettledate_start");
        setAdjDeliveryDate(workCalendars, tradeBill, "settledate_end", "adjsettledate_end");
        // The same calendar rows are stored into either "workingplan" or "workcalendar", depending
        // on the calendar type copied from the init bill.
        if (CalendarTypeEnum.WORKING_PLAN.getValue().equals(tradeBill.getString("calendartype"))) {
            DynamicObject[] collArray = workCalendars.stream().map(row -> row.getDynamicObject("fbasedataid"))
                    .toArray(DynamicObject[]::new);
            DynamicObjectCollection collMulti = TmcDataServiceHelper.generateMultiPropValue(bill, "workingplan",
                    collArray);
            tradeBill.set("workingplan", collMulti);
        } else {
            DynamicObject[] collArray = workCalendars.stream().map(row -> row.getDynamicObject("fbasedataid"))
                    .toArray(DynamicObject[]::new);
            DynamicObjectCollection collMulti = TmcDataServiceHelper.generateMultiPropValue(bill, "workcalendar",
                    collArray);
            tradeBill.set("workcalendar", collMulti);
        }

        // base.
        tradeBill.set("referdate", DateUtils.getCurrentDate());
        // Overrides any "amount" copied through PROPS with the buy-side amount from row 0.
        // "bizrestamt" starts equal to it.
        tradeBill.set("amount", bill.getDynamicObjectCollection("entry_bs").get(0).get("amount_bs"));
        tradeBill.set("bizrestamt",
                bill.getDynamicObjectCollection("entry_bs").get(0).get("amount_bs"));
        tradeBill.set("sellamount",
                bill.getDynamicObjectCollection("entry_bs").get(1).get("amount_bs"));
        tradeBill.set("sellcurrency",
                bill.getDynamicObjectCollection("entry_bs").get(1).get("currency_bs"));
        // The init bill's forward rate is stored as the trade bill's "spotrate".
        tradeBill.set("spotrate", bill.get("fwdexrate"));
        // Must run after "sellcurrency" is set at the line above, since setBizType compares it
        // with the org's base currencies.
        setBizType(tradeBill);
        tradeBill.set("finassettype", "currentprofit");
        tradeBill.set("basis", BasisEnum.SIA_30_360.getValue());
        tradeBill.set("category", "1");
        tradeBill.set("type", "2");
        tradeBill.set("variety", ResManager.loadKDString("外汇", "TradeBillEdit_0", "tmc-tm-formplugin", new Object[0]));
        tradeBill.set("tradetype", "forward");

        // Attach
        List<Map<String, Object>> attachments = AttachmentServiceHelper
                .getAttachments(bill.getDynamicObjectType().getName(), bill.get("id"), "attachmentpanel");
        // Attachments are transferred only when the init bill has some in "attachmentpanel", and
        // "isupattch" marks that they were added.
        if (EmptyUtil.isNoEmpty(attachments)) {
            TmcAttachmentHelper.setAttachments(bill, "tm_forex_forward", tradeBillId, "attachmentpanel",
                    "attachmentpanel");
            tradeBill.set("isupattch", true);
        }
        return tradeBill;
    }

    /**
     * Classifies the deal as "buy", "sell" or "diff" by checking which side's currency is among
     * the org's enabled base currencies. Example: with direction buy and the sell currency in the
     * list, biztype is "buy". With direction sell and the buy currency in the list, it is also
     * "buy". If neither currency is in the list, it is "diff". If both are, it throws. It does
     * nothing when direction or pair is empty.
     */
    private static void setBizType(DynamicObject tradeBill) {
        String dir = tradeBill.getString("tradedirect");
        String pair = tradeBill.getString("pair");
        if (EmptyUtil.isAnyoneEmpty(dir, pair)) {
            return;
        }
        DynamicObject sellCurrency = tradeBill.getDynamicObject("sellcurrency");
        DynamicObject currency = tradeBill.getDynamicObject("currency");
        Long orgId = tradeBill.getDynamicObject("org").getLong("id");

        QFilter filter_org = new QFilter("org", "=", orgId);
        QFilter filter_enable = new QFilter("enable", "=", '1');
        // Only one enabled "tbd_excurrency" record per org is read, and its multi-value
        // "excurrency" field holds the base currencies.
        DynamicObject exCurrencyConfig = TmcDataServiceHelper.loadSingle(
                "tbd_excurrency", "excurrency", new QFilter[] {filter_org, filter_enable});
        if (EmptyUtil.isEmpty(exCurrencyConfig)) {
            throw new KDBizException(ResManager.loadKDString("当前组织没有配置外汇交易本位币，无法获取业务类型。", "OrgWithoutExCurrencyConfig",
                    "tmc-tm-formplugin", new Object[0]));
        }
        DynamicObjectCollection exCurrencyCol = exCurrencyConfig.getDynamicObjectCollection("excurrency");

        boolean isContainSell = false;
        for (DynamicObject oneCurrency : exCurrencyCol) {
            // Ids are compared as primitive longs, so == compares the values themselves.
            if (sellCurrency.getLong("id") == oneCurrency.getDynamicObject("fbasedataid").getLong("id")) {
                isContainSell = true;
                break;
            }
        }
        boolean isContainBuy = false;
        for (DynamicObject oneCurrency : exCurrencyCol) {
            if (currency.getLong("id") == oneCurrency.getDynamicObject("fbasedataid").getLong("id")) {
                isContainBuy = true;
                break;
            }
        }

        // A pair whose two currencies are both base currencies cannot be classified, so it is
        // rejected.
        if (isContainBuy && isContainSell) {
            throw new KDBizException(ResManager
                    .loadKDString("货币对选择错误（选择的两币种均为外汇交易本位币），请重新选择。", "ForexBsInfoEdit_0", "tmc-tm-formplugin",
                            new Object[0]));
        }

        if (isContainSell && TradeDirectionEnum.buy.getValue().equals(dir) ||
                isContainBuy && TradeDirectionEnum.sell.getValue().equals(dir)) {
            tradeBill.set("biztype", "buy");
        } else if (isContainSell && TradeDirectionEnum.sell.getValue().equals(dir) ||
                isContainBuy && TradeDirectionEnum.buy.getValue().equals(dir)) {
            tradeBill.set("biztype", "sell");
        } else {
            tradeBill.set("biztype", "diff");
        }

    }

    /**
     * set term(fwd and swap).
     */
    private static void setTerm(DynamicObjectCollection workCalendars, DynamicObject tradeBill, String dateProp,
            String termProp) {
        // The term runs from the settlement-delay date (bizdate plus 2 by the work calendars) to
        // the given settle date, formatted by TcDateUtils.getDiffYMD. When either date is missing,
        // the term field keeps its previous value.
        Date settleDate = tradeBill.getDate(dateProp);
        Date bizDate = tradeBill.getDate("bizdate");
        if (EmptyUtil.isAnyoneEmpty(settleDate, bizDate)) {
            return;
        }
        // 结算延迟日
        Date offsetDate = TradeBusinessHelper.callSettleDelayDate(workCalendars, bizDate, 2);
        // 期限
        String term = TcDateUtils.getDiffYMD(offsetDate, settleDate);
        tradeBill.set(termProp, term);
    }

    /**
     * set adjust date.
     */
    private static void setAdjDeliveryDate(DynamicObjectCollection workCalendars, DynamicObject tradeBill,
            String dateProp, String adjDateProp) {
        // Moves the settle date according to "dateadjustmethod" using the same work calendars.
        // When the method or the date is empty, the adjusted field is left untouched.
        Date settleDate = tradeBill.getDate(dateProp);
        String dateAdjMtd = tradeBill.getString("dateadjustmethod");
        if (EmptyUtil.isAnyoneEmpty(dateAdjMtd, settleDate)) {
            return;
        }
        // Enum.valueOf throws IllegalArgumentException when the stored method is not exactly the
        // name of an AdjustMethodEnum constant.
        AdjustMethodEnum adjMtdEnum = AdjustMethodEnum.valueOf(dateAdjMtd);
        Date adjSettleDate = TradeBusinessHelper.callAdjustSettleDate(workCalendars, settleDate, adjMtdEnum);
        tradeBill.set(adjDateProp, adjSettleDate);
    }
}
