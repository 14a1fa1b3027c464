/*
 * Checks foreign-exchange trade bills on submit and records error messages against each bill
 * instead of stopping at the first problem, so one bill can collect several errors. getSelector
 * adds every property name that validate reads to the parent's list. validate loads its messages
 * once, then walks the bills. It runs a shared abandoned check and then one rule set chosen by the
 * bill's entity name: spot (tm_forex), forward, swap or option. The forward rules also compare
 * settlement dates with a threshold date built from the bill's working calendar.
 */
package kd.tmc.tm.business.validate.forex;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TermUtils;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.helper.CalendarHelper;

/**
 * @description 外汇交易单提交校验器
 */
public class ForexSubmitOpValidator extends AbstractTmcBizOppValidator {
    
    @Override
    public List<String> getSelector() {
        // Starts from the parent's list and appends to it, so the parent's properties stay
        // selected; some names are added more than once.
        List<String> sic = super.getSelector();
        sic.add("term");        //近端期限
        sic.add("term_far");     //远端期限
        sic.add("adjexpiredate"); //调整到期日
        sic.add("adjustsettledate");//调整交割日
        sic.add("isdaterange");
        sic.add("term_end");    // 长期限
        sic.add("settledate_start");    // 交割日区间起
        sic.add("settledate_end");      //交割日区间止
        sic.add("adjsettledate_start"); //调整交割日区间
        sic.add("adjsettledate_end");   //调整交割日区间
        sic.add("deliveryway"); // 交割方式
        sic.add("settlecurrency");  // 结算币
        sic.add("workcalendar");
        sic.add("workingplan");
        sic.add("calendartype");

        sic.add("spotrate");    // 汇率
        sic.add("forwrate");
        sic.add("isovernight"); // 是否隔夜

        sic.add("term");
        sic.add("term_far");
        sic.add("settledate_far");
        sic.add("adjustsettledate_far");

        sic.add("bizdate");
        sic.add("settledate");
        sic.add("exchangerate");

        sic.add("isspecexrate");
        sic.add("isspecrate");
        sic.add("spotrate");
        sic.add("pips");
        sic.add("forwrate");

        sic.add("currencyrate");
        sic.add("sellcurrencyrate");
        sic.add("isspecvol");
        sic.add("volatility");

        sic.add("abandoned");
        
        // The same list object the parent returned, now extended.
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] DataEntity) throws KDBizException {
        // 交割日区间、调整交割日区间不能为空
        String forexFwdDateValidator = ResManager.loadKDString("交割日区间、调整交割日区间不能为空。", "ForexSubmitOpValidator_0", "tmc-tm-business", new Object[0]);
        //长期限不能为空
        String ForexFwdTermEndValidator = ResManager.loadKDString("长期限不能为空。","ForexSubmitOpValidator_1","tmc-tm-business",new Object[0]);
        //结算币不能为空
        String SettleCurrencyIsNull = ResManager.loadKDString("结算币不能为空。","ForexSubmitOpValidator_2","tmc-tm-business",new Object[0]);
        // 近端、远端汇率需要大于0
        String ExRateValidator = ResManager.loadKDString("近端汇率、远端汇率需要大于0。","ForexSubmitOpValidator_3", "tmc-tm-business", new Object[0]);
        // 交割日期，右侧需大于左侧
        String ForexFwdDateRangeValidator = ResManager.loadKDString("交割日区间右侧需大于交割日区间左侧。","ForexSubmitOpValidator_4", "tmc-tm-business", new Object[0]);
        // 即期汇率需要大于0
        String SpotRateValidator = ResManager.loadKDString("汇率需要大于0。","ForexSubmitOpValidator_5", "tmc-tm-business", new Object[0]);
        // 交割日不能为空
        String settleDateNullValidator = ResManager.loadKDString("交割日不能为空。","ForexSubmitOpValidator_6","tmc-tm-business",new Object[0]);
        // 交割日需大于等于交易日
        String settleDateValidator = ResManager.loadKDString("交割日需大于等于交易日。","ForexSubmitOpValidator_7","tmc-tm-business",new Object[0]);
        //执行汇率需大于0
        String exchangeRateValidator = ResManager.loadKDString("执行汇率需大于0。","ForexSubmitOpValidator_8","tmc-tm-business",new Object[0]);

        // Every bill runs through all the checks below, and each failure only adds a message, so
        // later checks still run after an earlier one fails.
        for (ExtendedDataEntity data : DataEntity) {
            DynamicObject bill = data.getDataEntity();
            // The property is checked first because not every bill type this validator may see has
            // an abandoned flag; an abandoned bill is still put through the remaining checks.
            if (bill.containsProperty("abandoned") && bill.getBoolean("abandoned")){
                addErrorMessage(data, ResManager.loadKDString("该交易单关联的上游申请单已关闭，无法执行后续操作。", "BusinessBillSettleOpValidator_15", "tmc-tm-business"));
            }
            // The entity name picks the rule set, and the names compared below are distinct, so at
            // most one block runs per bill; a bill with any other name gets only the abandoned
            // check.
            String entityName = bill.getDataEntityType().getName();
            // 即期汇率汇率需要大于0
            if("tm_forex".equals(entityName)){
                BigDecimal spotRate = bill.getBigDecimal("spotrate");
                // ZERO.compareTo(rate) >= 0 means rate <= 0, so a rate of 0 gives 0 and fails,
                // while 7.1 gives -1 and passes.
                if (BigDecimal.ZERO.compareTo(spotRate) >= 0){
                    addErrorMessage(data, SpotRateValidator);
                }
            }
            // 远期交易单必录项校验
            if("tm_forex_forward".equals(entityName)){
                // 即期汇率汇率需要大于0
                BigDecimal spotRate = bill.getBigDecimal("spotrate");
                if (BigDecimal.ZERO.compareTo(spotRate) >= 0){
                    addErrorMessage(data, SpotRateValidator);
                }
                // 如果是日期区间，交割日期、调整后交割日不能为空
                boolean isDateRange = bill.getBoolean("isdaterange");
                if (isDateRange){
                    Date settledate_start = bill.getDate("settledate_start");
                    Date settledate_end = bill.getDate("settledate_end");
                    Date adjSettledate_start = bill.getDate("adjsettledate_start");
                    Date adjSettledate_end = bill.getDate("adjsettledate_end");
                    // The order check sits in the else branch, so it runs only when all four dates
                    // are present and never adds a second message for the same gap.
                    if(EmptyUtil.isAnyoneEmpty(settledate_start,settledate_end,adjSettledate_start,adjSettledate_end)){
                        addErrorMessage(data, forexFwdDateValidator);
                    }else if(!settledate_end.after(settledate_start)){
                        addErrorMessage(data, ForexFwdDateRangeValidator);
                    }
                    //长期限不能为空
                    String termEnd = bill.getString("term_end");
                    // The long term is required only for date-range bills, next to the range
                    // dates.
                    if(EmptyUtil.isEmpty(termEnd)){
                        addErrorMessage(data, ForexFwdTermEndValidator);
                    }
                }
                // 如果是NDF交割方式，结算币不允许为空
                String deliveryWay = bill.getString("deliveryway");
                // Only the non-deliverable way needs a settlement currency; other ways skip this
                // check.
                if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)){
                    DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
                    if(EmptyUtil.isEmpty(settleCurrency)){
                        addErrorMessage(data, SettleCurrencyIsNull);
                    }
                }
                Date bizDate = bill.getDate("bizdate");
                // With no trade date there is nothing to measure from, so the whole threshold
                // check is skipped.
                if (EmptyUtil.isNoEmpty(bizDate)){
                    DynamicObjectCollection wc = CalendarHelper.get(bill);
                    // Passes the bill's working calendar, the trade date and 2 to the helper to
                    // get the base date for the threshold.
                    Date settleDelayDate = TradeBusinessHelper.callSettleDelayDate(wc, bizDate, 2);
                    //交割日不得早于延期交割日后一天
                    settleDelayDate = TermUtils.getNextDateByBaseDate4ymd("1d", settleDelayDate);
                    if (bill.getBoolean("isdaterange")){
                        Date settleDate_start = bill.getDate("settledate_start");
                        Date settleDate_end = bill.getDate("settledate_end");
                        // Either end of the range falling before the threshold is enough to fail;
                        // a null end is skipped here because the range check above already reports
                        // missing dates.
                        if ((settleDate_start != null && settleDate_start.compareTo(settleDelayDate) < 0) || (settleDate_end != null && settleDate_end.compareTo(settleDelayDate) < 0)){
                            addErrorMessage(data, ResManager.loadKDString("请按要求录入交割日区间。",
                                    "ForexSubmitOpValidator_13", "tmc-tm-business"));
                        }

                    } else {
                        Date settleDate = bill.getDate("settledate");
                        // A null single settlement date passes this check.
                        if (settleDate != null && settleDate.compareTo(settleDelayDate) < 0){
                            addErrorMessage(data, ResManager.loadKDString("请按要求录入交割日。",
                                    "ForexSubmitOpValidator_14", "tmc-tm-business"));
                        }
                    }
                }
            }

            if("tm_forex_swaps".equals(entityName)){
                // 近端、远端汇率未填写或者小于0，给出提示
                BigDecimal spotRate = bill.getBigDecimal("spotrate");
                BigDecimal fwdRate = bill.getBigDecimal("forwrate");
                // Both rates must be positive, and one shared message covers either rate failing.
                if (BigDecimal.ZERO.compareTo(spotRate) >= 0 || BigDecimal.ZERO.compareTo(fwdRate) >= 0){
                    addErrorMessage(data, ExRateValidator);
                }
                // 如果不是隔夜，则近端、远端期限均不能为空
                if(!bill.getBoolean("isovernight") && EmptyUtil.isAnyoneEmpty(bill.getString("term"),bill.getString("term_far"))){
                    addErrorMessage(data, ResManager.loadKDString("近端期限、远端期限不能为空。",
                            "ForexSubmitOpValidator_11", "tmc-tm-business"));
                }
                BigDecimal  nearBaseAmt = bill.getBigDecimal("amount");
                BigDecimal  farBaseAmt = bill.getBigDecimal("buyamount_far");
                // 远端基准币种金额应与近端基准币种金额一致
                if(nearBaseAmt != null && farBaseAmt != null && nearBaseAmt.compareTo(farBaseAmt) != 0) {
                    addErrorMessage(data, ResManager.loadKDString("近端基准币种金额和远端基准币种金额不一致。", "ForexSubmitOpValidator_17", "tmc-tm-business"));
                }
            }

            if ("tm_forex_options".equals(bill.getDataEntityType().getName())){
                // 如果是NDF交割方式，结算币不允许为空
                String deliveryWay = bill.getString("deliveryway");
                // The same non-deliverable settlement-currency rule as for forwards.
                if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)){
                    DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
                    if(EmptyUtil.isEmpty(settleCurrency)){
                        addErrorMessage(data, SettleCurrencyIsNull);
                    }
                }
                //交割日不得为空且交割日期需大于等于交易日
                Date exchangeDate = bill.getDate("bizdate");//交易日期
                Date settledate = bill.getDate("settledate");//交割日
                // The else-if means an empty settlement date gets only the missing-date message.
                if (EmptyUtil.isEmpty(settledate)){
                    addErrorMessage(data, settleDateNullValidator);
                }else if(settledate.before(exchangeDate)){
                    addErrorMessage(data, settleDateValidator);
                }

                //执行汇率需大于0
                BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
                // Same sign test as above: a strike rate of 0 or below fails.
                if (BigDecimal.ZERO.compareTo(exchangeRate) >= 0){
                    addErrorMessage(data, exchangeRateValidator);
                }

                boolean isSpecvol = bill.getBoolean("isspecvol");
                //特殊波动率为是时，波动率(%)不能为空
                if (isSpecvol && EmptyUtil.isEmpty(bill.getBigDecimal("volatility"))){
                    addErrorMessage(data, ResManager.loadKDString("波动率(%)不能为空。","ForexSubmitOpValidator_12","tmc-tm-business",new Object[0]));
                }
                //特殊行权汇率为是时，即期汇率、远期点（BP）、远期汇率不能为空
                boolean isSpecexRate = bill.getBoolean("isspecexrate");
                if (isSpecexRate){
                    BigDecimal spotRate = bill.getBigDecimal("spotrate");
                    BigDecimal pips = bill.getBigDecimal("pips");
                    BigDecimal forwRate = bill.getBigDecimal("forwrate");
                    // With the special strike-rate flag set, one empty value among the three is
                    // enough to add the single message.
                    if(EmptyUtil.isAnyoneEmpty(spotRate,pips,forwRate)){
                        addErrorMessage(data, ResManager.loadKDString("即期汇率、远期点（BP）、远期汇率不能为空。","ForexSubmitOpValidator_9","tmc-tm-business",new Object[0]));
                    }
                }

            }
        }
    }
}
