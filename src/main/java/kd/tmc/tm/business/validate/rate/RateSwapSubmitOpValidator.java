/*
 * Checks a swap bill when it is submitted, covering both interest rate swaps and currency swaps,
 * before the operation goes ahead. getSelector lists every field the checks read. validate then
 * runs each per-side check twice, with TRUE for the pay side and FALSE for the receive side,
 * followed by the whole-bill checks. Each failed rule calls addErrorMessage on the same entity and
 * the checks keep going, so a single submit can report several messages together. The fields read
 * are paired, a plain name for the pay side and a rec-prefixed name for the receive side, and
 * every check works through those pairs.
 */
package kd.tmc.tm.business.validate.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.RateSwapsPayTypeEnum;
import kd.tmc.tm.common.enums.RateTypeEnum;
import kd.tmc.tm.common.enums.SwapExchangeType;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.RateSwapHelper;

/**
 * @Description 利率互换提交验证
 *
 */
public class RateSwapSubmitOpValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds to the parent's selector every field the checks below read, since a field missing from
     * this list is not loaded onto the bill.
     */
    @Override
    public List<String> getSelector() {
        List<String> fields = super.getSelector();
        fields.add("initexamount");
        fields.add("recinitexamount");
        fields.add("amount");
        fields.add("recamount");
        fields.add("valuedate");
        fields.add("recvaluedate");
        fields.add("payfrequency");
        fields.add("recpayfrequency");
        fields.add("firstpaycopdate");
        fields.add("recfirstpaycopdate");
        fields.add("enddate");
        fields.add("rateswaptype");

        fields.add("paytype");
        fields.add("recpaytype");
        fields.add("stub");
        fields.add("stubtype");
        fields.add("firstpaycopdate");
        fields.add("penupaycopdate");
        fields.add("recstub");
        fields.add("recstubtype");
        fields.add("recfirstpaycopdate");
        fields.add("recpenupaycopdate");
        fields.add("initpriextype");
        fields.add("ratetype");//利息互换-付息-利率类型
        fields.add("recratetype");//利息互换-收息-利率类型
        fields.add("fixedrate");//利息互换-付息-固定利率
        fields.add("recfixedrate");//利息互换-收息-固定利率
        fields.add("firstreferrate");//利息互换-付息首次参考利率
        fields.add("recfirstreferrate");//利息互换-收息首次参考利率
        fields.add("penureferrate");//利息互换-付息倒数第二次参考利率
        fields.add("recpenureferrate");//利息互换-收息倒数第二次参考利率
        fields.add("pricerule");
        fields.add("currency");
        fields.add("reccurrency");
        fields.add("ratequotafreq");
        fields.add("recratequotafreq");
        fields.add("rateresetfreq");
        fields.add("recrateresetfreq");


        // 基础信息必录校验项
        fields.add("term");
        fields.add("org");
        fields.add("counterparty");
        fields.add("bizdate");
        fields.add("settledelay");
        fields.add("startdate");
        // 期末调整方法
        fields.add("endadjmethod");
        fields.add("refindex");
        // 本金交换类型
        fields.add("endpriextype");


        fields.add("basis");
        fields.add("recbasis");
        fields.add("market");
        fields.add("recmarket");
        fields.add("beforeinitdate");
        fields.add("recbeforeinitdate");
        fields.add("rateadjustmethod");
        fields.add("recrateadjustmethod");
        fields.add("rateresetoffset");
        fields.add("recrateresetoffset");
        fields.add("rateresettype");
        fields.add("recrateresettype");
        fields.add("refindex");
        fields.add("recrefindex");

        fields.add("adjustedenddate");

        fields.add("paycashflow");
        fields.add("reccashflow");

        return fields;
    }

    /**
     * Runs each check on every entity the validator holds, in a fixed order, and collects all
     * messages instead of stopping at the first one.
     */
    public void validate(ExtendedDataEntity[] entities) throws KDBizException {

        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            // Each paired call checks the pay side first (TRUE) and then the receive side (FALSE)
            // with the same rule.
            checkPayFreq(data, bill, Boolean.TRUE);
            checkPayFreq(data, bill, Boolean.FALSE);
            checkStub(data, bill, Boolean.TRUE);
            checkStub(data, bill, Boolean.FALSE);
            checkFixedRate(data, bill, Boolean.TRUE);
            checkFixedRate(data, bill, Boolean.FALSE);
            checkRateResetFreq(data, bill, Boolean.TRUE);
            checkRateResetFreq(data, bill, Boolean.FALSE);
            checkInitExAmt(data, bill);
            checkPricerule(data, bill);
            // This is the only check that receives no entity, so it cannot add a message itself
            // and reports nothing through addErrorMessage.
            checkForexQuote(bill);
            checkMustInput(data, bill);
        }
    }


    /**
     * Checks required fields for the whole bill and then for each side. Floating-rate sides need
     * extra reset fields, and the check ends with the cash flow check.
     */
    private void checkMustInput(ExtendedDataEntity data, DynamicObject bill){
        String swapType = bill.getString("rateswaptype");
        boolean isCurrency = SwapTypeEnum.currency.getValue().equals(swapType);
        //校验必录字段
        checkEmpty(data, bill, "term", "enddate", "org", "rateswaptype", "bizdate", "startdate", "endadjmethod","adjustedenddate");
        // Null is rejected; zero is accepted, because the helper only rejects a null value or a
        // text form containing a minus sign.
        checkLargeEqualsZero(data, bill, "settledelay");
        // Only currency swaps exchange principal, so both exchange types are required only for
        // them.
        if(isCurrency){
            checkEmpty(data, bill, "initpriextype", "endpriextype");
        }
        checkEmpty(data, bill, "ratetype", "currency", "market", "amount", "valuedate", "basis");
        String ratetype = bill.getString("ratetype");
        boolean isPayFloat = RateTypeEnum.rate_float.getValue().equals(ratetype);
        // A floating pay side needs a reference index, a reset type and a non-negative reset
        // offset; a fixed side skips all three.
        if(isPayFloat){
            checkEmpty(data, bill, "refindex", "rateresettype");
            checkLargeEqualsZero(data, bill, "rateresetoffset");
        }

        checkEmpty(data, bill, "recratetype", "reccurrency", "recmarket", "recamount", "recvaluedate", "recbasis");
        String recratetype = bill.getString("recratetype");
        boolean isrecFloat = RateTypeEnum.rate_float.getValue().equals(recratetype);
        if(isrecFloat){
            checkEmpty(data, bill, "recrefindex", "recrateresettype");
            checkLargeEqualsZero(data, bill, "recrateresetoffset");
        }
        //校验现金流表存在现金流数据
        checkCashFlowEmpty(data, bill);
    }

    /**
     * 校验现金流必录
     * @param data
     * @param bill
     */
    private void checkCashFlowEmpty(ExtendedDataEntity data, DynamicObject bill) {
        // 操作参数中存在 cashFlowParam 时不执行此校验
        if (getOption().containsVariable("cashFlowParam")) {
            // A caller that passes cashFlowParam in the operation options turns off the cash flow
            // requirement entirely.
            return;
        }
        // Cash flows count as present if the bill's own entry rows hold them or if tm_cashflow
        // already holds rows for this bill id.
        DynamicObjectCollection paycashflow = bill.getDynamicObjectCollection("paycashflow");
        DynamicObjectCollection reccashflow = bill.getDynamicObjectCollection("reccashflow");
        // In the stored rows the pay side is the buy direction and the receive side is the sell
        // direction.
        QFilter filter = new QFilter("billid", "=", bill.get("id"));
        QFilter filter_buy = new QFilter("cfdirection", "=", "buy");
        QFilter filter_sell = new QFilter("cfdirection", "=", "sell");
        // A pay-side error is raised only when both sources are empty, the side is fixed, and the
        // fixed rate is non-null and not zero. For example, a fixed rate of 3.5 with no rows
        // fails, while a fixed rate of 0 or a floating side passes.
        if(EmptyUtil.isEmpty(paycashflow) && !QueryServiceHelper.exists("tm_cashflow", new QFilter[]{filter, filter_buy})){
            //固定利率且付息利率不为0时，才校验明细
            String rateType = (String) bill.get("ratetype");
            if(RateTypeEnum.rate_fixed.getValue().equals(rateType)){
                //固定利率
                if(bill.get("fixedrate") != null && BigDecimal.ZERO.compareTo((BigDecimal) bill.get("fixedrate")) != 0){
                    addErrorMessage(data,ResManager.loadKDString("支付现金流未生成，请检查。",
                            "RateSwapSubmitOpValidator_15", "tmc-tm-business", new Object[0]));
                }
            }
        }
        // Same rule for the receive side, using the sell-direction rows and the receive rate type
        // and rate.
        if(EmptyUtil.isEmpty(reccashflow) && !QueryServiceHelper.exists("tm_cashflow", new QFilter[]{filter, filter_sell})){
            String rateType = (String) bill.get("recratetype");
            if(RateTypeEnum.rate_fixed.getValue().equals(rateType)){
                if(bill.get("recfixedrate") != null && BigDecimal.ZERO.compareTo((BigDecimal) bill.get("recfixedrate")) != 0) {
                    //固定利率
                    addErrorMessage(data,ResManager.loadKDString("收取现金流未生成，请检查。",
                            "RateSwapSubmitOpValidator_16", "tmc-tm-business", new Object[0]));
                }
            }
        }

    }

    /**
     * 检查必填项
     * @param data
     * @param bill
     * @param fields
     */
    private void checkEmpty(ExtendedDataEntity data, DynamicObject bill, String... fields) {
        // Adds one message per empty field, using the field's display name from the entity type,
        // so three empty fields give three messages.
        for(String field : fields){
            DynamicObject dataEntity = data.getDataEntity();
            DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
            Object value = bill.get(field);
            if(EmptyUtil.isEmpty(value)){
                addErrorMessage(data,
                        ResManager.loadKDString("请按要求填写“%s”。", "RateSwapSubmitOpValidator_14",
                                "tmc-tm-business",
                                new Object[] {dynamicObjectType.getProperty(field).getDisplayName().getLocaleValue()}));
            }
        }
    }

    /**
     * 校验大于等于0的数
     * @param data
     * @param bill
     * @param fields
     */
    private void checkLargeEqualsZero(ExtendedDataEntity data, DynamicObject bill, String... fields) {
        for(String field : fields){
            DynamicObject dataEntity = data.getDataEntity();
            DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
            Object value = bill.get(field);
            if(value == null){
                addErrorMessage(data,
                        ResManager.loadKDString("请按要求填写“%s”。", "RateSwapSubmitOpValidator_14",
                                "tmc-tm-business",
                                new Object[] {dynamicObjectType.getProperty(field).getDisplayName().getLocaleValue()}));
                // Skips the sign test so that a null field gets only one message.
                continue;
            }
            // The sign is judged from the text form. For example, -2 becomes "-2" and fails, while
            // 0 and 5 pass.
            if(String.valueOf(value).contains("-")){
                addErrorMessage(data,
                        ResManager.loadKDString("请按要求填写“%s”。", "RateSwapSubmitOpValidator_14",
                                "tmc-tm-business",
                                new Object[] {dynamicObjectType.getProperty(field).getDisplayName().getLocaleValue()}));
            }
        }
    }

    /**
     * For currency swaps, looks up the forex quote of the pricing rule's quote source for the
     * currency pair.
     */
    private void checkForexQuote(DynamicObject bill){
        String swapType = bill.getString("rateswaptype");
        if(SwapTypeEnum.currency.getValue().equals(swapType)){
            DynamicObject currency = bill.getDynamicObject("currency");
            DynamicObject recCurrency = bill.getDynamicObject("reccurrency");
            DynamicObject pricerule = bill.getDynamicObject("pricerule");
            // If either currency or the pricing rule is empty, there is no pair to look up; the
            // missing pricing rule is reported by checkPricerule.
            if(EmptyUtil.isAnyoneEmpty(currency, recCurrency, pricerule)){
                return;
            }
            // The pair is written as receive currency over pay currency. For example, receiving
            // USD and paying CNY gives "USD/CNY".
            String pair = recCurrency.getString("number") + "/" + currency.getString("number");
            DynamicObject fqInfo = pricerule.getDynamicObject("forexquote");
            // The returned quote is not kept; any effect of the lookup comes from the helper
            // itself.
            MarketDataServiceHelper.getForexQuoteInfo(fqInfo.getLong("id"), pair, null, null);
        }
    }

    /**
     * Requires a pricing rule on every bill, whatever the swap type.
     */
    private void checkPricerule(ExtendedDataEntity data, DynamicObject bill){
        DynamicObject pricerule = bill.getDynamicObject("pricerule");
        if(pricerule == null){
            addErrorMessage(data,ResManager.loadKDString("定价规则不能为空。", "RateSwapSubmitOpValidator_12", "tmc-tm-business", new Object[0]));
        }
    }

    /**
     * Requires the fixed rate on a fixed-rate side unless the helper's setting allows a zero fixed
     * rate, in which case both sides skip this check.
     */
    private void checkFixedRate(ExtendedDataEntity data, DynamicObject bill, Boolean isPay){
        boolean isFixedInterestRateAllowZero = RateSwapHelper.isFixedInterestRateAllowZero();
        if(isFixedInterestRateAllowZero){
            return;
        }
        String rateType = isPay ? bill.getString("ratetype") : bill.getString("recratetype");
        if(RateTypeEnum.rate_fixed.getValue().equals(rateType)){
            BigDecimal fixedRate = isPay ? bill.getBigDecimal("fixedrate") : bill.getBigDecimal("recfixedrate");
            // A floating side never reaches this point, so its fixed-rate field is never checked.
            if(EmptyUtil.isEmpty(fixedRate)){
                addErrorMessage(data,ResManager.loadKDString("固定利率需大于0。", "RateSwapSubmitOpValidator_7", "tmc-tm-business", new Object[0]));
            }
        }
    }

    /**
     * 校验 参考利率重置频率
     * @param data
     * @param bill
     * @param isPay
     */
    private void checkRateResetFreq(ExtendedDataEntity data, DynamicObject bill, Boolean isPay) {
        String ratequotafreq = isPay ? bill.getString("ratequotafreq") : bill.getString("recratequotafreq");
        String ratetype = isPay ? bill.getString("ratetype") : bill.getString("recratetype");
        // The reset frequency matters only for a floating side whose quote frequency is "regular";
        // every other combination skips this whole block, including the required reset fields
        // below.
        if(RateTypeEnum.rate_float.getValue().equals(ratetype) && "regular".equals(ratequotafreq)){
            BigDecimal rateresetfreq = isPay ? bill.getBigDecimal("rateresetfreq") : bill.getBigDecimal("recrateresetfreq");
            // An empty frequency is treated as zero, so it fails the range test below instead of
            // causing an error on null.
            rateresetfreq = rateresetfreq == null ? BigDecimal.ZERO : rateresetfreq;
            // The value must be in the range 1 to 12. For example, 0 and 13 fail here, while 12
            // passes.
            if(rateresetfreq.compareTo(BigDecimal.ZERO) <= 0 || rateresetfreq.compareTo(BigDecimal.valueOf(12)) > 0){
                addErrorMessage(data,
                        ResManager.loadKDString("参考利率重置频率必须为1至12的整数。", "RateSwapSubmitOpValidator_13", "tmc-tm-business", new Object[0]));
            } else if((new BigDecimal(rateresetfreq.intValue())).compareTo(rateresetfreq) != 0){
                addErrorMessage(data,
                        ResManager.loadKDString("参考利率重置频率必须为1至12的整数。", "RateSwapSubmitOpValidator_13", "tmc-tm-business", new Object[0]));
            }

            // 校验重置日期生产方法,重置生成类型
            String beforeinitdate = isPay ? "beforeinitdate" : "recbeforeinitdate";
            String rateadjustmethod = isPay ? "rateadjustmethod" : "recrateadjustmethod";
            // A regular floating side also needs both of its reset date fields, and each empty one
            // is reported by name.
            checkEmpty(data, bill, beforeinitdate, rateadjustmethod);
        }
    }

    /**
     * 校验 期初本金交换金额
     * @param data
     * @param bill
     */
    private void checkInitExAmt(ExtendedDataEntity data, DynamicObject bill){
        // Only currency swaps have an initial principal exchange, so interest rate swaps return at
        // once.
        if(!bill.getString("rateswaptype").equals(SwapTypeEnum.currency.getValue())){
            return;
        }
        if(SwapExchangeType.Actual.getValue().equals(bill.getString("initpriextype"))){
            BigDecimal initExAmount = bill.getBigDecimal("initexamount");
            BigDecimal recInitExAmount = bill.getBigDecimal("recinitexamount");
            // Both initial exchange amounts are needed for the ratio below, so if either is
            // missing the check reports it and returns before any division.
            if(EmptyUtil.isAnyoneEmpty(initExAmount, recInitExAmount)){
                addErrorMessage(data,
                        ResManager.loadKDString("请录入期初本金交换金额。", "RateSwapSubmitOpValidator_6", "tmc-tm-business", new Object[0]));
                return;
            }
            BigDecimal amount = bill.getBigDecimal("amount");
            BigDecimal recAmount = bill.getBigDecimal("recamount");
            // Without a receive notional there is no ratio to compare against, so the amount check
            // is skipped.
            if(EmptyUtil.isEmpty(recAmount)){
                return;
            }
            // The initial exchange amounts must have the same ratio as the notionals, both ratios
            // rounded to 6 decimals with HALF_UP and signs ignored. For example, 700/100 =
            // 7.000000 matches 7,000,000/1,000,000, but 710/100 = 7.100000 fails.
            if((initExAmount.divide(recInitExAmount, 6, RoundingMode.HALF_UP).abs())
                    .compareTo(amount.divide(recAmount, 6, RoundingMode.HALF_UP).abs()) != 0){
                addErrorMessage(data, ResManager.loadKDString("输入的期初本金交换金额不合法，请修改。", "RateSwapSubmitOpValidator_0", "tmc-tm-business", new Object[0]));
            }
        }
    }

    /**
     * Only the staged payment type needs a payment frequency; any other type skips this check.
     */
    private void checkPayFreq(ExtendedDataEntity data, DynamicObject bill, Boolean isPay){
        String payType = isPay ? bill.getString("paytype") : bill.getString("recpaytype");
        if(RateSwapsPayTypeEnum.pay_stages.getValue().equals(payType)){
            String payFreq = isPay ? bill.getString("payfrequency") : bill.getString("recpayfrequency");
            if(EmptyUtil.isEmpty(payFreq)){
                addErrorMessage(data, ResManager.loadKDString("请录入支付频率。", "RateSwapSubmitOpValidator_2", "tmc-tm-business", new Object[0]));
            }
        }
    }

    /**
     * Runs only when the side is marked as having a stub. Front and end stubs each need their own
     * date, and they need a reference rate only when that side is floating.
     */
    private void checkStub(ExtendedDataEntity data, DynamicObject bill, Boolean isPay){
        boolean stub = isPay ? bill.getBoolean("stub") : bill.getBoolean("recstub");
        if(stub){
            String stubType = isPay ? bill.getString("stubtype") : bill.getString("recstubtype");

            // An empty stub type gets this message, and since it matches neither branch below, no
            // date or rate check follows.
            if(EmptyUtil.isEmpty(stubType)){
                addErrorMessage(data, ResManager.loadKDString("付息残段类型不能为空。", "RateSwapSubmitOpValidator_3", "tmc-tm-business", new Object[0]));
            }

            String rateType = isPay ? bill.getString("ratetype") : bill.getString("recratetype");
            // A front stub needs the first payment date; for a floating side it also needs the
            // first reference rate.
            if("front".equals(stubType)){
                Date firstDate = isPay ? bill.getDate("firstpaycopdate") : bill.getDate("recfirstpaycopdate");
                if(EmptyUtil.isEmpty(firstDate)){
                    addErrorMessage(data, ResManager.loadKDString("请录入首次付息日期。", "RateSwapSubmitOpValidator_4", "tmc-tm-business", new Object[0]));
                }
                DynamicObject firstRefRate = isPay ? bill.getDynamicObject("firstreferrate") : bill.getDynamicObject("recfirstreferrate");
                if(RateTypeEnum.rate_float.getValue().equals(rateType) && EmptyUtil.isEmpty(firstRefRate)){
                    addErrorMessage(data, ResManager.loadKDString("请录入首次参考利率。", "RateSwapSubmitOpValidator_8", "tmc-tm-business", new Object[0]));
                }
            }
            // An end stub needs the second-to-last payment date; for a floating side it also needs
            // the second-to-last reference rate.
            if("end".equals(stubType)){
                Date penuDate = isPay ? bill.getDate("penupaycopdate") : bill.getDate("recpenupaycopdate");
                if(EmptyUtil.isEmpty(penuDate)){
                    addErrorMessage(data, ResManager.loadKDString("请录入倒数第二次付息日期。", "RateSwapSubmitOpValidator_5", "tmc-tm-business", new Object[0]));
                }
                DynamicObject penuRefRate = isPay ? bill.getDynamicObject("penureferrate") : bill.getDynamicObject("recpenureferrate");
                if(RateTypeEnum.rate_float.getValue().equals(rateType) && EmptyUtil.isEmpty(penuRefRate)){
                    addErrorMessage(data, ResManager.loadKDString("请录入倒数第二次参考利率。", "RateSwapSubmitOpValidator_9", "tmc-tm-business", new Object[0]));
                }
            }
        }
    }
}
