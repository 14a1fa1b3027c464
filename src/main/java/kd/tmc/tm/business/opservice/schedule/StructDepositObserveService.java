/*
 * Runs a batch observation pass over structured deposits, updating each bill's predicted mark and
 * predicted rate, stamping today as its zoneobsdate and then saving the batch. Bills whose cash
 * flow (tm_cashflow) already has a rate-configured entry are only stamped. "total" bills are
 * observed up to the rate fixing date and count observation days. "break" bills are observed up to
 * the observation date or until a barrier touch, recorded by checkBreakZoneObstacle, stops
 * observation.
 */
package kd.tmc.tm.business.opservice.schedule;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.ObsFrequeEnum;
import kd.tmc.tm.common.helper.StructDepositHelper;

/**
 * Description: 结构性存款批量观察操作服务实现
 *
 */
public class StructDepositObserveService extends AbstractTmcBizOppService {

    private static final Log logger= LogFactory.getLog(StructDepositObserveService.class);

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("hooktype");
        sic.add("structtype");
        sic.add("predictmark");
        sic.add("predictrate");
        sic.add("firstobsdate");
        sic.add("obstacle");
        sic.add("lastobsdate");
        sic.add("intdate");
        sic.add("hookmark");
        sic.add("markprice");
        sic.add("marktime");
        sic.add("markzone");
        sic.add("displayform");
        sic.add("zone");
        sic.add("pricex");
        sic.add("pricey");
        sic.add("bwsymbol");
        sic.add("rate");
        sic.add("basis");
        sic.add("amount");
        sic.add("workcalendar");
        sic.add("workingplan");
        sic.add("calendartype");
        sic.add("redeemtype");
        sic.add("redeemdate");
        sic.add("obsdate");
        sic.add("observe");
        sic.add("obsfreq");
        sic.add("pricemethod");
        sic.add("initialprice");
        sic.add("zoneobsdate");
        sic.add("daytype");
        sic.add("settledate");
        sic.add("obssystime");
        sic.add("isstopobs");
        sic.add("firstbreakdate");
        sic.add("isobsfinish");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject bill : dataEntities){

            String structType = bill.getString("structtype");

            boolean isRateCfg = isRateCfg(bill);
            // isstopobs is set by checkBreakZoneObstacle on an earlier run; once true, the break
            // branch below is skipped on every later run.
            boolean isStopObs = (Boolean)bill.get("isstopobs");
            Date firstObsDate = (Date)bill.get("firstobsdate");
            Date lastObsDate = (Date)bill.get("lastobsdate");
            // lastobsdate bounds break observation, falling back to firstobsdate when it is empty.
            Date obsDate = EmptyUtil.isEmpty(lastObsDate)?firstObsDate:lastObsDate;
            // 利息确定日，为空时依次取最后观察日、首次观察日
            Date rateFixDate = getRateCfgDate(bill);
            if (EmptyUtil.isEmpty(rateFixDate)) {
                rateFixDate = lastObsDate;
            }
            // Example: with no qualifying cash flow and no lastobsdate, rateFixDate ends as
            // firstobsdate, so a total bill is observed up to and including that day.
            if (EmptyUtil.isEmpty(rateFixDate)) {
                rateFixDate = firstObsDate;
            }

            // Observation still runs on the fixing date itself, since only a current date strictly
            // after it stops the branch.
            if(!isRateCfg && "total".equals(structType) && !TcDateUtils.getCurrentDate().after(rateFixDate)){

                // 判断是否是观察日并更新观察日次数
                boolean isObs = StructDepositHelper.isObsTotalPredictRate(new ModelAgent(bill));
                logger.info("isObs = " + isObs);
                // predictmark counts observation days and grows by one only on a day the helper
                // reports as an observation day, while the predicted rate is recomputed on every
                // run.
                if(isObs){
                    BigDecimal predictMark = bill.getBigDecimal("predictmark");
                    bill.set("predictmark",predictMark.add(Constants.ONE));
                }

                BigDecimal rate = StructDepositHelper.callTotalPredictResult(new ModelAgent(bill));
                bill.set("predictrate",rate);

            }else if(!isRateCfg && "break".equals(structType) && !isStopObs && !TcDateUtils.getCurrentDate().after(obsDate)){
                // The helper returns the new mark at index 0 and the rate at index 1; the mark is
                // stored first so the barrier check reads it back from the bill.
                BigDecimal[] result = StructDepositHelper.callBreakPredictResult(new ModelAgent(bill),false);
                bill.set("predictmark",result[0]);
                bill.set("predictrate",result[1]);

                // 检查是否触碰障碍并记录首次触碰日期
                BigDecimal predictMark = bill.getBigDecimal("predictmark");
                checkBreakZoneObstacle(bill,predictMark);
            }
            // Stamped for every bill, including those that skip both branches.
            bill.set("zoneobsdate",TcDateUtils.getCurrentDate());
        }

        SaveServiceHelper.update(dataEntities);
    }

    /**
     * True when any cash flow of this bill has an entry flagged cfisratecfg, which suppresses both
     * prediction branches in process.
     */
    private boolean isRateCfg(DynamicObject bill) {
        QFilter filter = new QFilter("billid", "=", bill.getLong("id"));
        filter.and(new QFilter("entrys.cfisratecfg", "=", Boolean.TRUE));
        return TmcDataServiceHelper.exists("tm_cashflow", filter.toArray());
    }

    /**
     * Returns cfratefixdate from the first entry of the cash flow whose billno is "2"; null when
     * there is no such cash flow or it has no entries, letting process fall back to the
     * observation dates.
     */
    private Date getRateCfgDate(DynamicObject bill) {
        QFilter filter = new QFilter("billid", "=", bill.getLong("id"));
        DynamicObject[] cashFlows = TmcDataServiceHelper.load("tm_cashflow", "billno,cfratefixdate", filter.toArray());
        for (DynamicObject cashFlow : cashFlows) {
            if ("2".equals(cashFlow.getString("billno")) && EmptyUtil.isNoEmpty(cashFlow.getDynamicObjectCollection("entrys"))) {
                return cashFlow.getDynamicObjectCollection("entrys").get(0).getDate("cfratefixdate");
            }
        }
        return null;
    }

    /**
     * Only a barrier touch on an observation day stops observation; the stop flag and first break
     * date are set together, and since the break branch is skipped once the flag is set, the first
     * touch is the date kept.
     */
    private void checkBreakZoneObstacle(DynamicObject bill,BigDecimal predictMark){
        boolean isBreak = StructDepositHelper.isBreakRateObstacle(new ModelAgent(bill),predictMark);
        boolean isObsDate = checkIsObsDate(bill);
        logger.info("isBreak = " + isBreak + "; isObsDate" +isObsDate);
        if(isBreak && isObsDate){
            // 记录第一次触碰日期
            bill.set("isstopobs",Boolean.TRUE);
            bill.set("firstbreakdate",TcDateUtils.getCurrentDate());
        }
    }

    /**
     * For the month, season, half_year and year frequencies today counts only when some observe
     * entry's obssystime falls on today; for any other frequency every day from firstobsdate
     * onward counts.
     */
    private boolean checkIsObsDate(DynamicObject bill){
        String obsFreq = bill.getString("obsfreq");
        if(ObsFrequeEnum.month.getValue().equals(obsFreq)
                || ObsFrequeEnum.season.getValue().equals(obsFreq)
                || ObsFrequeEnum.half_year.getValue().equals(obsFreq)
                || ObsFrequeEnum.year.getValue().equals(obsFreq)){
            DynamicObjectCollection observes = bill.getDynamicObjectCollection("observe");
            for(DynamicObject observe : observes){
                // Truncating drops the time of day so the timestamp can compare equal to today's
                // date.
                Date obsDate = TcDateUtils.truncateDate(observe.getDate("obssystime"));
                // 每期将obssystime日期转成date类型然后拿来和当前日期比较有无相等
                if(EmptyUtil.isNoEmpty(obsDate) && obsDate.compareTo(TcDateUtils.getCurrentDate()) == 0){
                    // Only the first matching entry is marked, then the method returns.
                    observe.set("isobsfinish",Boolean.TRUE);
                    return true;
                }
            }
        }else{
            return bill.getDate("firstobsdate").compareTo(TcDateUtils.getCurrentDate()) <= 0;
        }
        return false;
    }


}
