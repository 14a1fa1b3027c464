/*
 * Builds unsaved forex-forward lifecycle business bills (tm_businessbill) from the rows of an
 * initialization bill, with one public factory for each operation: maudate, defer, flat, expireDey
 * and bDelivery. Each factory creates the bill, sets its bill type and operate code, loads the
 * referenced tm_bizrecord by id, and then calls setBasicInfo to fill the shared header, currency and amount
 * fields. The operate code must be set before setBasicInfo runs, because setBasicInfo chooses its exchange rate from
 * it. Each factory then writes its own date and rate fields and ends with setBaseInfo_PL, which
 * reads the basecurrency that setBasicInfo stored.
 */
package kd.tmc.tm.business.opservice.initialize;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizBillTypeEnum;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;
import kd.tmc.tm.common.enums.PlConfirmStatusEnum;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * @Descripe 外汇远期 业务初始化单据生成
 */
public class ForexFwdInitBizBillService {

    /**
     * Builds a maturity-date-change bill, and is the only factory here that assigns billno. The
     * delivery dates come from the row as either a range or a single date, and each is copied into
     * a working-day-adjusted field. Whatever calcmethod_op holds, execexrate always ends as
     * flatexrate_op and plsettledate as settledate_op; only pips depends on the method.
     */
    public static DynamicObject maudate(DynamicObjectCollection workCalendars,
                                        DynamicObject tradeBill,
                                        Object bizRecordId,
                                        DynamicObject bizRow){
        DynamicObject bizBill = TmcDataServiceHelper.newDynamicObject("tm_businessbill");
        // The number is generated against the new bill. An empty result aborts the whole
        // initialization with a KDBizException rather than leaving a bill with no number.
        String billNo= CodeRuleServiceHelper.getNumber("tm_businessbill", bizBill, null);
        if(EmptyUtil.isEmpty(billNo)){
            throw new KDBizException(ResManager.loadKDString("请确认已正确设置交易生命周期管理单据编码规则，否则无法结束初始化。", "ForexFwdInitBizBillService_0", "tmc-tm-business", new Object[0]));
        }
        bizBill.set("billno", billNo);
        DynamicObject billType = TmcDataServiceHelper.loadSingle(BizBillTypeEnum.maudate.getId(),
                "bos_billtype", "id");
        bizBill.set("billtype", billType);
        bizBill.set("operate", BizOperateEnum.maudate.getValue());

        // Only the fields that setBasicInfo reads are selected. setBasicInfo dereferences this record for restAmt
        // and exRate, so bizRecordId must point to an existing record.
        DynamicObject bizRecord = QueryServiceHelper.queryOne("tm_bizrecord", "id,bizDate,endDate,exRate,restAmt",
                new QFilter("id", "=", bizRecordId).toArray());
        // 设置基本信息
        setBasicInfo(bizRow, bizBill, tradeBill, bizRecord);


        // 日期
        if (EmptyUtil.isNoEmpty(bizRow.get("deliverydate_start_op"))){
            // A non-empty start delivery date switches the bill to range mode. The start and end
            // are each adjusted separately into deydate_start and deydate_end, and the single-date
            // fields stay unset.
            bizBill.set("isdaterange", true);
            bizBill.set("expired_start", bizRow.get("deliverydate_start_op"));
            bizBill.set("expired_end", bizRow.get("deliverydate_end_op"));
            setAdjDeliveryDate(workCalendars, tradeBill, bizBill, "expired_start", "deydate_start");
            setAdjDeliveryDate(workCalendars, tradeBill, bizBill, "expired_end", "deydate_end");
        }else {
            bizBill.set("expireddate", bizRow.get("deliverydate_op"));
            setAdjDeliveryDate(workCalendars, tradeBill, bizBill, "expireddate", "deliverydate");
        }

        // 汇率计算方式
        BigDecimal exrate_op = bizRow.getBigDecimal("exrate_op");
        bizBill.set("spotrate_dey", exrate_op);
        String calcMethod=bizRow.getString("calcmethod_op");
        bizBill.set("exratecalmtd", calcMethod);
        if(ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(calcMethod)){// 汇率加远期点
            BigDecimal flatexrate_op = bizRow.getBigDecimal("flatexrate_op");
            bizBill.set("execexrate", flatexrate_op);
            // Pips are the forward rate minus the spot rate, scaled by 10000. For example, spot
            // 6.5000 and flat 6.5230 give 0.0230 × 10000 = 230.
            BigDecimal pips=flatexrate_op.subtract(exrate_op).multiply(new BigDecimal("10000"));
            bizBill.set("pips", pips);
        }else if(ExRateCalMethodEnum.SrcMinusSwapPips.getValue().equals(calcMethod)){// 原远期汇率减掉期点，需获取原业务的远期汇率
            // Uses the source record's forward rate instead of the row's flat rate. For example,
            // source 6.5300 and spot 6.5000 give 300. Under any other method, pips stays unset.
            BigDecimal pips=bizRecord.getBigDecimal("exRate").subtract(exrate_op).multiply(new BigDecimal("10000"));
            bizBill.set("pips", pips);
        }

        // 远期汇率
        BigDecimal flatexrate_op = bizRow.getBigDecimal("flatexrate_op");
        // This runs after the method branches, so execexrate is overwritten with flatexrate_op in
        // every case.
        bizBill.set("execexrate", flatexrate_op);
        bizBill.set("plsettledate", bizRow.get("settledate_op"));
        bizBill.set("execexrate", bizRow.getBigDecimal("flatexrate_op"));

        // 设置基币PL金额、基币汇率
        setBaseInfo_PL(bizBill, tradeBill, bizRow);
        return bizBill;
    }

    /**
     * Builds a deferral bill with the same date handling and final execexrate as maudate, but with
     * no billno. The pips sign is reversed, measuring spot minus forward, and the source-rate case
     * is SrcPlusSwapPips rather than SrcMinusSwapPips.
     */
    public static DynamicObject defer(DynamicObjectCollection workCalendars,
                                      DynamicObject tradeBill,
                                      Object bizRecordId,
                                      DynamicObject bizRow){
        DynamicObject bizBill = TmcDataServiceHelper.newDynamicObject("tm_businessbill");
        DynamicObject billType = TmcDataServiceHelper.loadSingle(BizBillTypeEnum.defer.getId(),
                "bos_billtype", "id");
        bizBill.set("billtype", billType);
        bizBill.set("operate", BizOperateEnum.defer.getValue());

        DynamicObject bizRecord = QueryServiceHelper.queryOne("tm_bizrecord", "id,bizDate,endDate,exRate,restAmt",
                new QFilter("id", "=", bizRecordId).toArray());
        // 设置基本信息
        setBasicInfo(bizRow, bizBill, tradeBill, bizRecord);

        // 日期
        if (EmptyUtil.isNoEmpty(bizRow.get("deliverydate_start_op"))){
            bizBill.set("isdaterange", true);
            bizBill.set("expired_start", bizRow.get("deliverydate_start_op"));
            bizBill.set("expired_end", bizRow.get("deliverydate_end_op"));
            setAdjDeliveryDate(workCalendars, tradeBill, bizBill, "expired_start", "deydate_start");
            setAdjDeliveryDate(workCalendars, tradeBill, bizBill, "expired_end", "deydate_end");
        }else {
            bizBill.set("expireddate", bizRow.get("deliverydate_op"));
            setAdjDeliveryDate(workCalendars, tradeBill, bizBill, "expireddate", "deliverydate");
        }

        // 汇率计算方式
        BigDecimal exrate_op = bizRow.getBigDecimal("exrate_op");
        bizBill.set("spotrate_dey", exrate_op);
        String calcMethod=bizRow.getString("calcmethod_op");
        bizBill.set("exratecalmtd", calcMethod);
        if(ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(calcMethod)){// 汇率加远期点
            BigDecimal flatexrate_op = bizRow.getBigDecimal("flatexrate_op");
            bizBill.set("execexrate", flatexrate_op);
            // The order of subtraction is opposite to maudate. For example, spot 6.5000 and flat
            // 6.5230 give -230 here.
            BigDecimal pips=exrate_op.subtract(flatexrate_op).multiply(new BigDecimal("10000"));
            bizBill.set("pips", pips);
        }else if(ExRateCalMethodEnum.SrcPlusSwapPips.getValue().equals(calcMethod)){// 原远期汇率加掉期点，需获取原业务的远期汇率
            // Spot minus the source forward rate. For example, spot 6.5300 and source 6.5000 give
            // 300.
            BigDecimal pips=exrate_op.subtract(bizRecord.getBigDecimal("exRate")).multiply(new BigDecimal("10000"));
            bizBill.set("pips", pips);
        }

        // 展期远期汇率
        BigDecimal flatexrate_op = bizRow.getBigDecimal("flatexrate_op");
        bizBill.set("execexrate", flatexrate_op);
        bizBill.set("plsettledate", bizRow.get("settledate_op"));
        bizBill.set("execexrate", bizRow.getBigDecimal("flatexrate_op"));

        // 设置基币PL金额、基币汇率
        setBaseInfo_PL(bizBill, tradeBill, bizRow);
        return bizBill;
    }

    /**
     * 平仓操作生成
     */
    public static DynamicObject flat(DynamicObject tradeBill,
                                     Object bizRecordId,
                                     DynamicObject bizRow){
        // Builds a close-out bill with no delivery-date adjustment and no pips. Because flat is
        // not among the operations that setBasicInfo takes the row rate for, bizamt2 is converted at the
        // source record's exRate, while execexrate is the row's flatexrate_op.
        DynamicObject bizBill = TmcDataServiceHelper.newDynamicObject("tm_businessbill");
        DynamicObject billType = TmcDataServiceHelper.loadSingle(BizBillTypeEnum.f_flat.getId(),
                "bos_billtype", "id");
        bizBill.set("billtype", billType);
        bizBill.set("operate", BizOperateEnum.flat.getValue());

        DynamicObject bizRecord = QueryServiceHelper.queryOne("tm_bizrecord", "id,bizDate,endDate,exRate,restAmt",
                new QFilter("id", "=", bizRecordId).toArray());
        // 设置基本信息
        setBasicInfo(bizRow, bizBill, tradeBill, bizRecord);

        // 平仓远期汇率
        bizBill.set("plsettledate", bizRow.get("settledate_op"));
        bizBill.set("execexrate", bizRow.getBigDecimal("flatexrate_op"));

        // 设置基币PL金额、基币汇率
        setBaseInfo_PL(bizBill, tradeBill, bizRow);
        return bizBill;
    }

    /**
     * 到期交割操作生成
     */
    public static DynamicObject expireDey(DynamicObject tradeBill,
                                          Object bizRecordId,
                                          DynamicObject bizRow){
        // Builds a maturity-delivery bill. setBasicInfo converts bizamt2 at the source record's rate, and
        // execexrate is backed out from the row's rate and PL by calSpotExRate.
        DynamicObject bizBill = TmcDataServiceHelper.newDynamicObject("tm_businessbill");
        DynamicObject billType = TmcDataServiceHelper.loadSingle(BizBillTypeEnum.expiredey.getId(),
                "bos_billtype", "id");
        bizBill.set("billtype", billType);
        bizBill.set("operate", BizOperateEnum.expiredey.getValue());

        DynamicObject bizRecord = QueryServiceHelper.queryOne("tm_bizrecord", "id,bizDate,endDate,exRate,restAmt",
                new QFilter("id", "=", bizRecordId).toArray());
        // 设置基本信息
        setBasicInfo(bizRow, bizBill, tradeBill, bizRecord);

        // 到期交割特殊字段
        bizBill.set("deliverydate", bizRow.get("deliverydate_op"));
        BigDecimal exRate = bizRow.getBigDecimal("exrate_op");// 到期交割汇率
        // When pl_op is empty, this is simply exrate_op. Otherwise the PL is folded into the rate,
        // as calSpotExRate describes.
        BigDecimal spotExRate = calSpotExRate(tradeBill, bizRow, exRate);
        bizBill.set("execexrate", spotExRate);

        // 设置基币PL金额、基币汇率
        setBaseInfo_PL(bizBill, tradeBill, bizRow);
        return bizBill;
    }

    /**
     * Builds a bdelivery bill. setBasicInfo converts bizamt2 at the row's exrate_op, which is also stored
     * as spotrate_dey. Only the Rate and SrcMinusFwdPips methods fill execexrate and pips, and
     * only Rate fills plsettledate; any other method leaves all three unset.
     */
    public static DynamicObject bDelivery(DynamicObject tradeBill,
                                          Object bizRecordId,
                                          DynamicObject bizRow){
        DynamicObject bizBill = TmcDataServiceHelper.newDynamicObject("tm_businessbill");
        DynamicObject billType = TmcDataServiceHelper.loadSingle(BizBillTypeEnum.bdelivery.getId(),
                "bos_billtype", "id");
        bizBill.set("billtype", billType);
        bizBill.set("operate", BizOperateEnum.bdelivery.getValue());

        DynamicObject bizRecord = QueryServiceHelper.queryOne("tm_bizrecord", "id,bizDate,endDate,exRate,restAmt",
                new QFilter("id", "=", bizRecordId).toArray());
        // 设置基本信息
        setBasicInfo(bizRow, bizBill, tradeBill, bizRecord);

        // 交割相关字段
        bizBill.set("deliverydate", bizRow.get("deliverydate_op"));
        String calcMethod = bizRow.getString("calcmethod_op");
        bizBill.set("exratecalmtd", calcMethod);
        BigDecimal exRate = bizRow.getBigDecimal("exrate_op");
        bizBill.set("spotrate_dey", exRate);
        if (ExRateCalMethodEnum.Rate.getValue().equals(calcMethod)){
            BigDecimal flatExRate = bizRow.getBigDecimal("flatexrate_op");
            bizBill.set("execexrate", flatExRate);
            bizBill.set("plsettledate", bizRow.get("settledate_op"));
            // For example, flat 6.5230 against spot 6.5000 gives pips 230.
            BigDecimal pips=flatExRate.subtract(exRate).multiply(new BigDecimal("10000"));
            bizBill.set("pips", pips);
        }else if(ExRateCalMethodEnum.SrcMinusFwdPips.getValue().equals(calcMethod)){
            // The row's rate is treated as the forward rate, and the PL adjustment gives the
            // executed rate. Pips compare the source forward rate with the row rate; for example,
            // 6.5300 − 6.5000 gives 300.
            BigDecimal spotExRate = calSpotExRate(tradeBill, bizRow, exRate);
            bizBill.set("execexrate", spotExRate);
            BigDecimal pips=bizRecord.getBigDecimal("exRate").subtract(exRate).multiply(new BigDecimal("10000"));
            bizBill.set("pips", pips);
        }

        // 设置基币PL金额、基币汇率
        setBaseInfo_PL(bizBill, tradeBill, bizRow);
        return bizBill;
    }

    /**
     * Converts a PL amount on principal amount_op into an adjusted delivery rate from the given
     * rate. Intermediate ratios are kept to 10 decimal places and results are rounded half-up to 4
     * decimal places.
     */
    private static BigDecimal calSpotExRate(DynamicObject tradeBill,
                                            DynamicObject bizRow,
                                            BigDecimal exRate){
        // 未输入PL时，到期交割汇率=远期汇率；
        BigDecimal pl = bizRow.getBigDecimal("pl_op");
        // No PL means no adjustment, so the given rate is returned unchanged.
        if(EmptyUtil.isEmpty(pl)){
            return exRate;
        }
        DynamicObject plCurrency = bizRow.getDynamicObject("plcurrency_op");
        BigDecimal bizAmt1 = bizRow.getBigDecimal("amount_op");
        // A sell-direction trade flips the PL sign, so the same formulas apply to both directions.
        if(TradeDirectionEnum.sell.getValue().equals(tradeBill.getString("tradedirect"))){
            pl = pl.negate();
        }
        // Case 1: when the quote equals the pair and the PL is in the principal currency, the
        // result is rate / (1 − PL/amount). Case 2: when the quote equals the pair and the PL is
        // in another currency, it is PL/amount + rate; 10000 on 1000000 at 6.5 gives 6.5100. Case
        // 3: when the quote starts with the PL currency's number, it is 1 / (PL/amount + 1/rate);
        // the same inputs give 6.1033. Case 4: in all other cases it is rate × (1 − PL/amount),
        // giving 6.4350.
        BigDecimal spotExRate;
        String pair = tradeBill.getString("pair");
        String fq = tradeBill.getString("fxquote");
        if(!EmptyUtil.isAnyoneEmpty(pair,fq) && pair.equals(fq)){
            // 期限报价=货币对，PL币别==本金币别，则到期交割汇率 = 远期汇率 / （1 - PL / 本金），PL不小于本金时为0；
            if(plCurrency.getLong("id") == tradeBill.getDynamicObject("currency").getLong("id")){
                // For example, PL 10000 on 1000000 at 6.5 gives 6.5 / 0.99 = 6.5657. When PL is
                // greater than or equal to the principal, the divisor would be zero or negative,
                // so the result is zero instead.
                spotExRate = pl.compareTo(bizAmt1) < 0 ? exRate.divide( BigDecimal.ONE.subtract( pl.divide(bizAmt1, 10, RoundingMode.HALF_UP) ) , 4, RoundingMode.HALF_UP ): BigDecimal.ZERO;
            } else {
                // 期限报价=货币对，PL币别!=本金币别，则到期交割汇率 = PL / 本金 + 远期汇率；
                spotExRate = pl.divide(bizAmt1, 4, RoundingMode.HALF_UP).add(exRate);
            }
        }else if(fq.startsWith(plCurrency.getString("number"))){
            // 期限报价!=货币对，期限报价以PL币别开头，则到期交割汇率 = 1 /（1 / 远期汇率 +  PL / 本金）；
            spotExRate = BigDecimal.ONE.divide(pl.divide(bizAmt1, 10, RoundingMode.HALF_UP)
                    .add(BigDecimal.ONE.divide(exRate, 10, RoundingMode.HALF_UP)), 4, RoundingMode.HALF_UP);
        } else{
            // 其他情况，到期交割汇率 = 远期汇率 * （ 1 - PL / 本金）
            spotExRate = BigDecimal.ONE.subtract(pl.divide(bizAmt1, 10, RoundingMode.HALF_UP)).multiply(exRate).setScale(4, RoundingMode.HALF_UP);
        }
        return spotExRate;
    }

    /**
     * Fills the fields shared by every operation. Callers must set operate on bizBill first,
     * because that value decides which rate converts the operation amount.
     */
    private static void setBasicInfo(DynamicObject bizRow,
                            DynamicObject bizBill,
                            DynamicObject tradeBill,
                            DynamicObject bizRecord){

        // 1.基本信息
        DynamicObject protectType = TmcDataServiceHelper.loadSingle(ProductTypeEnum.FOREXFORWARD.getId(),
                "tbd_tradetype", "id");
        // Marks the bill as generated from the initialization bill and links it back to the row
        // id. The bill is created in save status with the current user as creator and modifier,
        // and shares one timestamp for create and modify time.
        bizBill.set("isgeneratebyinitbill", true);
        bizBill.set("initbillentryid", bizRow.get("id"));
        bizBill.set("org", tradeBill.get("org"));
        bizBill.set("tradebill", tradeBill);
        bizBill.set("protecttype", protectType);
        bizBill.set("billstatus", TcBillStatusEnum.SAVE.getValue());
        bizBill.set("creator", RequestContext.get().getCurrUserId());
        bizBill.set("modifier", RequestContext.get().getCurrUserId());
        Date currentDate = new Date();
        bizBill.set("modifytime", currentDate);
        bizBill.set("createtime", currentDate);


        // 2. 币种相关
        bizBill.set("plcurrency", bizRow.getDynamicObject("plcurrency_op"));
        // org was set above, and queryLocalCurrency reads it from bizBill, so this call must stay
        // after that assignment.
        DynamicObject localCurrency = queryLocalCurrency(bizBill);
        bizBill.set("basecurrency", localCurrency);


        BigDecimal restAmt = bizRecord.getBigDecimal("restAmt");
        BigDecimal amount_op = bizRow.getBigDecimal("amount_op");
        BigDecimal exRate;
        // maudate, defer and bdelivery convert at the row's exrate_op. flat and expiredey convert
        // at the source record's exRate.
        if(BizOperateEnum.maudate.getValue().equals(bizBill.get("operate"))
                || BizOperateEnum.defer.getValue().equals(bizBill.get("operate"))
                || BizOperateEnum.bdelivery.getValue().equals(bizBill.get("operate"))){
            exRate = bizRow.getBigDecimal("exrate_op");
        }else{
            exRate = bizRecord.getBigDecimal("exRate");
        }

        // 3.设置此次操作金额、剩余金额
        String fxQuote = tradeBill.getString("fxquote");
        DynamicObject leftCurrency = tradeBill.getDynamicObject("currency");
        DynamicObject rightCurrency = tradeBill.getDynamicObject("sellcurrency");
        int amtPrecision = rightCurrency.getInt("amtPrecision");// 右侧币种金额精度
        String currencyNumber = leftCurrency.getString("number");// 本金币种
        BigDecimal bizAmt2;
        // The quote order decides whether the rate multiplies or divides. For example, quote
        // USD/CNY with principal USD 1000000 at 6.5 and precision 2 gives 6500000.00. If the quote
        // starts with another currency, the amount is divided by the rate instead.
        if(fxQuote.startsWith(currencyNumber)){
            // 期限报价以本金币种开头，报价货币金额 = 本金金额 * 汇率；
            bizAmt2 = amount_op.multiply(exRate).setScale(amtPrecision, RoundingMode.HALF_UP);
        }else{
            // An empty rate gives zero rather than dividing by it.
            if(EmptyUtil.isEmpty(exRate)){
                bizAmt2 = BigDecimal.ZERO;
            }else{
                // 期限报价不以本金币种开头，报价货币金额 = 本金金额 / 汇率；
                bizAmt2 = amount_op.divide(exRate, amtPrecision, RoundingMode.HALF_UP);
            }
        }
        bizBill.set("bizamt1", amount_op);
        bizBill.set("bizamt2", bizAmt2);// 本次操作金额 1和2 为一对
        // The remaining principal is the record's restAmt less this operation's amount. For
        // example, 3000000 − 1000000 gives 2000000.
        BigDecimal restAmt1=restAmt.subtract(amount_op);
        BigDecimal exRate_src = bizRecord.getBigDecimal("exRate");
        BigDecimal restAmt2;
        // The remaining quote amount always uses the source record's rate, whatever the operation,
        // and follows the same multiply-or-divide and zero rules as bizamt2.
        if(fxQuote.startsWith(currencyNumber)){
            restAmt2 = restAmt1.multiply(exRate_src).setScale(amtPrecision,RoundingMode.HALF_UP);
        }else{
            if(EmptyUtil.isEmpty(exRate_src)){
                restAmt2 = BigDecimal.ZERO;
            }else{
                restAmt2 = restAmt1.divide(exRate_src, amtPrecision, RoundingMode.HALF_UP);
            }
        }
        bizBill.set("restamt1", restAmt1);
        bizBill.set("restamt2", restAmt2);// 剩余金额 1和2 为一对

        // 业务日期
        bizBill.set("bizdate", bizRow.get("opdate_op"));

        // 付款币种、收款币种、货币对冗余
        bizBill.set("paycurrency", tradeBill.get("sellcurrency"));
        bizBill.set("reccurrency", tradeBill.get("currency"));
        bizBill.set("fq", tradeBill.get("fxquote"));

        // 业务记录冗余字段
        bizBill.set("bizrecordid", bizRecord.get("id"));
        // Copies the source record's amount, rate and dates onto the bill as they were before this
        // operation.
        bizBill.set("restamt_src", restAmt);
        bizBill.set("exrate_src", bizRecord.getBigDecimal("exRate"));
        bizBill.set("date_src", bizRecord.get("bizDate"));
        bizBill.set("enddate_src", bizRecord.get("endDate"));

        // pl金额
        bizBill.set("plamt", bizRow.getBigDecimal("pl_op"));

        // pl确认
        bizBill.set("isplconfirm", true);
        // PL on initialization bills is always recorded as already confirmed.
        bizBill.set("plconfirmstatus", PlConfirmStatusEnum.Confirmed.getValue());
    }

    /**
     * Fills the base-currency PL fields. baseplamt is always the row's local-currency PL. When the
     * PL currency is empty, or equal to the base currency, nothing more is set.
     */
    private static void setBaseInfo_PL(DynamicObject bizBill,
                                       DynamicObject tradeBill,
                                       DynamicObject bizRow){
        BigDecimal pl = bizRow.getBigDecimal("pl_op");
        BigDecimal localCurrencyPl = bizRow.getBigDecimal("localcurrencypl_op");// 以本币pl作为基币pl
        bizBill.set("baseplamt", localCurrencyPl);

        DynamicObject plCurrency = bizRow.getDynamicObject("plcurrency_op");
        if(EmptyUtil.isEmpty(plCurrency)){
            return;
        }
        DynamicObject localCurrency = bizBill.getDynamicObject("basecurrency");
        long localCurrencyId = localCurrency.getLong("id");
        if(plCurrency.getLong("id") != localCurrencyId){// 币种不一致，需计算PL币种与本位币的汇率

            DynamicObject priceRule = tradeBill.getDynamicObject("pricerule");
            if(priceRule == null){
                // A differing PL currency needs the trade's price rule to find a quote. Without
                // one, the operation aborts and the trade bill number is reported.
                throw new KDBizException(TeBizResource.priceRuleNotSet(tradeBill.getString("billNo")));
            }
            String pair=plCurrency.getString("number") + "/" + localCurrency.getString("number");
            priceRule = QueryServiceHelper.queryOne("md_pricerule",
                    "forexQuote.id", new QFilter[]{new QFilter("id", "=", priceRule.getLong("id"))});

            // Looks up the quote convention for the pair, written as PL currency number followed
            // by base currency number. If no quote info is found, the constructed pair itself is
            // used, and the result is stored as basefq.
            ForexQuoteInfo fqInfo = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow(priceRule.getLong("forexQuote.id"),
                    pair, null, null);
            String fq = fqInfo == null ? pair : fqInfo.getFxquote();
            bizBill.set("basefq", fq);

            // basefq is kept even when there is no PL amount, but no rate is derived in that case.
            if(EmptyUtil.isEmpty(pl)){
                return;
            }

            BigDecimal baseExRate;
            // The rate is expressed as units of the second currency of the quote per unit of the
            // first. For example, with quote USD/CNY, PL 10000 USD and local PL 65000 CNY give
            // 65000/10000 = 6.5000. If the PL currency is second in the quote, PL is divided by
            // the local amount instead.
            if(plCurrency.getString("number").equals(fq.split("/")[0])){
                baseExRate = localCurrencyPl.divide(pl, 4, RoundingMode.HALF_UP);
            }else {
                baseExRate = pl.divide(localCurrencyPl, 4, RoundingMode.HALF_UP);
            }
            bizBill.set("baseexrate", baseExRate);
        }
    }

    /**
     * Resolves the base currency of the accounting organization for the bill's org. It throws when
     * no baseCurrencyID is configured, and otherwise loads that currency through the cached
     * bd_currency loader.
     */
    private static DynamicObject queryLocalCurrency(DynamicObject bizBill) {
        // 获取核算组织本位币
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(bizBill.getDynamicObject("org").getLong("id"));
        Long localCurrencyId = result.get("baseCurrencyID");
        if(EmptyUtil.isEmpty(localCurrencyId)){
            throw new KDBizException(ResManager.loadKDString("请设置当前交易主体的核算组织本位币。", "BizBillEdit_2", "tmc-tm-formplugin", new Object[0]));
        }
        return TmcDataServiceHelper.loadSingleFromCache(localCurrencyId, "bd_currency");
    }

    /**
     * Reads a date already set on the bill, moves it according to the trade's date adjust method
     * and the supplied work calendars, and writes the result to a separate field so the unadjusted
     * date stays on the bill. If either the date or the method is empty, the adjusted field is
     * left unset.
     */
    private static void setAdjDeliveryDate(DynamicObjectCollection workCalendars, DynamicObject tradeBill, DynamicObject bizBill, String dateProp, String adjDateProp) {
        Date settleDate = bizBill.getDate(dateProp);
        String dateAdjMtd = tradeBill.getString("dateadjustmethod");
        if (EmptyUtil.isAnyoneEmpty(new Object[]{dateAdjMtd, settleDate})) {
            return;
        }

        // The stored method string must match an AdjustMethodEnum constant name exactly, or
        // Enum.valueOf throws IllegalArgumentException.
        AdjustMethodEnum adjMtdEnum = AdjustMethodEnum.valueOf(dateAdjMtd);
        Date adjSettleDate = TradeBusinessHelper.callAdjustSettleDate(workCalendars, settleDate, adjMtdEnum);
        bizBill.set(adjDateProp, adjSettleDate);
    }
}
