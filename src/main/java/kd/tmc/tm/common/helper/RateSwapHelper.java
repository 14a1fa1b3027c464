/*
 * Rate swap helpers. Each leg of a tm_rateswap has its own fields: the pay leg's plain names and
 * the receive leg's rec-prefixed names; its cash flows are the tm_cashflow rows of the swap in
 * direction "buy" (pay) or "sell" (receive), in the order of their numeric billno. Interest flows
 * (cftype interest) carry their rate-reset rows in entrys; the others are principal flows. The
 * lookups for the lifecycle bills give, for each leg, the flow (or reset row) that the next bill
 * settles, under cashflow_pay / cashflow_rec, or an error text when neither leg has one.
 */
package kd.tmc.tm.common.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.bean.tc.FreqPeriodListBean;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.RateSwapsPayTypeEnum;
import kd.tmc.tm.common.enums.RateTypeEnum;

public class RateSwapHelper {

    /** Setting (a system property) that lets a fixed-rate leg have a zero rate. */
    public static final String FIXED_RATE_ALLOW_ZERO = "tm.rateswap.fixedrate.allowzero";

    /**
     * The periods of a leg: from its value date (or the swap's start date) to the swap's end date,
     * one period of its payment frequency after another when it pays in stages, else one period.
     * A front stub ends on the first coupon date, an end stub starts on the penultimate one; a
     * last regular period that would pass the end date ends on it. Null without both dates.
     */
    public static FreqPeriodListBean createFreqPeriodList(DynamicObject rateSwap, boolean isPay) {
        String prefix = isPay ? "" : "rec";
        Date start = rateSwap.getDate(prefix + "valuedate");
        start = start != null ? start : rateSwap.getDate("startdate");
        Date end = rateSwap.getDate("enddate");
        if (start == null || end == null) {
            return null;
        }
        String freqValue = isPay ? rateSwap.getString("payfrequency") : rateSwap.getString("recpayfrequency");
        List<Date[]> periods = new ArrayList<>();
        if (!RateSwapsPayTypeEnum.pay_stages.getValue().equals(rateSwap.getString(prefix + "paytype"))
                || EmptyUtil.isEmpty(freqValue)) {
            periods.add(new Date[] { start, end });
            return new FreqPeriodListBean(null, periods);
        }
        PayFrequeEnum freq = PayFrequeEnum.valueOf(freqValue);
        Date regularEnd = end;
        if (rateSwap.getBoolean(prefix + "stub")) {
            Date first = rateSwap.getDate(prefix + "firstpaycopdate");
            Date penu = rateSwap.getDate(prefix + "penupaycopdate");
            if ("front".equals(rateSwap.getString(prefix + "stubtype")) && first != null) {
                periods.add(new Date[] { start, first });
                start = first;
            } else if ("end".equals(rateSwap.getString(prefix + "stubtype")) && penu != null) {
                regularEnd = penu;
            }
        }
        Date anchor = start;
        for (int i = 1; start.before(regularEnd); i++) {
            Date next = addMonths(anchor, i * freq.getMonths());
            next = next.after(regularEnd) ? regularEnd : next;
            periods.add(new Date[] { start, next });
            start = next;
        }
        if (regularEnd.before(end)) {
            periods.add(new Date[] { regularEnd, end });
        }
        return new FreqPeriodListBean(freq, periods);
    }

    private static Date addMonths(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /** For each floating leg, its first reset row that is not yet rate-confirmed. */
    public static Map<String, Object> getCashFlowToRateCfg(Long id) {
        DynamicObject rateSwap = TmcDataServiceHelper.loadSingle(id, "tm_rateswap");
        Map<String, Object> data = new HashMap<>(4);
        for (boolean isPay : new boolean[] { true, false }) {
            String rateType = isPay ? rateSwap.getString("ratetype") : rateSwap.getString("recratetype");
            if (!RateTypeEnum.rate_float.getValue().equals(rateType)) {
                continue;
            }
            for (DynamicObject cashFlow : loadLeg(id, isPay)) {
                DynamicObject row = cashFlow.getDynamicObjectCollection("entrys").stream()
                        .filter(r -> !r.getBoolean("cfisratecfg")).findFirst().orElse(null);
                if (row != null) {
                    data.put(isPay ? "cashflow_pay" : "cashflow_rec", row.getPkValue());
                    break;
                }
            }
        }
        return withError(data, ResManager.loadKDString("没有需要利率确认的现金流。", "RateSwapHelper_0", "tmc-tm-common"));
    }

    /** For each leg, its first interest flow that is not yet paid. */
    public static Map<String, Object> getCashFlowToInterestPay(Long id) {
        Map<String, Object> data = new HashMap<>(4);
        for (boolean isPay : new boolean[] { true, false }) {
            for (DynamicObject cashFlow : loadLeg(id, isPay)) {
                if (isInterest(cashFlow) && !cashFlow.getBoolean("cfispay")) {
                    data.put(isPay ? "cashflow_pay" : "cashflow_rec", cashFlow.getPkValue());
                    break;
                }
            }
        }
        return withError(data, ResManager.loadKDString("没有需要付息的现金流。", "RateSwapHelper_1", "tmc-tm-common"));
    }

    /** For each leg, its last principal flow when it is not yet paid. */
    public static Map<String, Object> getCashFlowToCapitalPay(Long id) {
        Map<String, Object> data = new HashMap<>(4);
        for (boolean isPay : new boolean[] { true, false }) {
            DynamicObject last = null;
            for (DynamicObject cashFlow : loadLeg(id, isPay)) {
                last = isInterest(cashFlow) ? last : cashFlow;
            }
            if (last != null && !last.getBoolean("cfispay")) {
                data.put(isPay ? "cashflow_pay" : "cashflow_rec", last.getPkValue());
            }
        }
        return withError(data, ResManager.loadKDString("没有需要还本的现金流。", "RateSwapHelper_2", "tmc-tm-common"));
    }

    /**
     * The leg's flag after the operation on a flow of its ordered flows (for a rate confirmation,
     * the flow that holds the reset row): interestpayAll when an interest payment settles the
     * leg's last flow, else the operation itself. Undone (isUnAudit), an interest payment leaves
     * interestpay when an earlier interest flow is left, else no flag.
     */
    public static BizOperateEnum getBizOp(BizOperateEnum op, Long cashFlowId, DynamicObject[] cashFlows, boolean isUnAudit) {
        if (op != BizOperateEnum.interestpay) {
            return isUnAudit ? null : op;
        }
        int index = indexOf(cashFlows, cashFlowId);
        if (isUnAudit) {
            return lastOfType(cashFlows, index) != null ? BizOperateEnum.interestpay : null;
        }
        return index == cashFlows.length - 1 ? BizOperateEnum.interestpayAll : BizOperateEnum.interestpay;
    }

    /** The pay date of the flow of the same type before the given one in the ordered flows, or null. */
    public static Date getLastPayDate(DynamicObject[] cashFlows, Long cashFlowId) {
        DynamicObject last = lastOfType(cashFlows, indexOf(cashFlows, cashFlowId));
        return last == null ? null : last.getDate("cfpaydate");
    }

    /** Whether a fixed-rate leg may have a zero rate: the setting FIXED_RATE_ALLOW_ZERO. */
    public static boolean isFixedInterestRateAllowZero() {
        return Boolean.getBoolean(FIXED_RATE_ALLOW_ZERO);
    }

    private static DynamicObject lastOfType(DynamicObject[] cashFlows, int index) {
        for (int i = index - 1; i >= 0; i--) {
            if (cashFlows[i].getString("cftype").equals(cashFlows[index].getString("cftype"))) {
                return cashFlows[i];
            }
        }
        return null;
    }

    private static int indexOf(DynamicObject[] cashFlows, Long id) {
        for (int i = 0; i < cashFlows.length; i++) {
            if (cashFlows[i].getLong("id") == id || cashFlows[i].getDynamicObjectCollection("entrys").stream()
                    .anyMatch(r -> r.getLong("id") == id)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isInterest(DynamicObject cashFlow) {
        return "interest".equals(cashFlow.getString("cftype"));
    }

    private static DynamicObject[] loadLeg(Long id, boolean isPay) {
        QFilter filter = new QFilter("billid", "=", id).and("cfdirection", "=", isPay ? "buy" : "sell");
        return TmcDataServiceHelper.load("tm_cashflow", "billno,cftype,cfispay,cfpaydate,entrys.cfisratecfg",
                filter.toArray(), "TO_DECIMAL(billno) asc");
    }

    private static Map<String, Object> withError(Map<String, Object> data, String error) {
        if (data.isEmpty()) {
            data.put("error", error);
        }
        return data;
    }
}
