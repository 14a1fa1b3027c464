/*
 * The flows of one leg of a rate swap (the pay leg's plain fields, the receive leg's rec-prefixed
 * ones): one interest flow a period of the leg (RateSwapHelper.createFreqPeriodList) with its
 * rate-reset row, paid on the leg and received on the other, and for a currency swap the actual
 * principal exchanges at the start and at the end, each leg's initial flow the opposite of its
 * final one whatever the sign of the entered initial exchange amount. A fixed leg's rate is
 * confirmed; a floating leg starts at its reference rate's latest rate and waits for the rate
 * confirmation.
 */
package kd.tmc.tm.business.service.builder.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.bean.tc.FreqPeriodListBean;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.tm.business.service.builder.AbstractCashFlowBuilder;
import kd.tmc.tm.common.enums.ConfigPayTypeEnum;
import kd.tmc.tm.common.enums.RateTypeEnum;
import kd.tmc.tm.common.enums.SwapExchangeType;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.CalendarHelper;
import kd.tmc.tm.common.helper.RateSwapHelper;

public abstract class AbstractRateSwapsCashFlowBuilder extends AbstractCashFlowBuilder {

    protected List<Map<String, Object>> buildLeg(ModelAgent modelAgent, boolean isPay) {
        DynamicObject bill = modelAgent.getDataEntity();
        String prefix = isPay ? "" : "rec";
        String direction = isPay ? "buy" : "sell";
        BigDecimal sign = isPay ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        Object currency = bill.get(isPay ? "currency" : "reccurrency");
        BigDecimal amount = bill.getBigDecimal(prefix + "amount");
        List<Map<String, Object>> rows = new ArrayList<>();
        FreqPeriodListBean periodList = RateSwapHelper.createFreqPeriodList(bill, isPay);
        if (periodList == null) {
            return rows;
        }
        boolean currencySwap = SwapTypeEnum.currency.getValue().equals(bill.getString("rateswaptype"));
        int no = 1;
        if (currencySwap && SwapExchangeType.Actual.getValue().equals(bill.getString("initpriextype"))) {
            addFlow(rows, String.valueOf(no++), direction, "principal", currency, periodList.getPeriods().get(0)[0],
                    bill.getBigDecimal(prefix + "initexamount").abs().multiply(sign).negate());
        }
        boolean fixed = RateTypeEnum.rate_fixed.getValue().equals(bill.getString(prefix + "ratetype"));
        DynamicObject refIndex = bill.getDynamicObject(prefix + "refindex");
        BigDecimal rate = fixed ? bill.getBigDecimal(prefix + "fixedrate") : refIndex == null ? BigDecimal.ZERO : refIndex.getBigDecimal("rate");
        boolean payAtStart = ConfigPayTypeEnum.forward.getValue().equals(bill.getString(prefix + "paydatetype"));
        DynamicObject[] calendars = CalendarHelper.get(bill, prefix.isEmpty() ? "payworkcalendar" : "recworkcalendar",
                prefix.isEmpty() ? "payworkingplan" : "recworkingplan").toArray(new DynamicObject[0]);
        for (Date[] period : periodList.getPeriods()) {
            BigDecimal fraction = TradeBusinessHelper.getBaseBasis(period[0], period[1], BasisEnum.getEnum(bill.getString(prefix + "basis")),
                    calendars, null, periodList.getFreqEnum(), periodList);
            BigDecimal interest = amount.multiply(rate).divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP)
                    .multiply(fraction).multiply(sign).setScale(2, RoundingMode.HALF_UP);
            Map<String, Object> flow = addFlow(rows, String.valueOf(no++), direction, "interest", currency,
                    payAtStart ? period[0] : period[1], interest);
            flow.put("cfinterest", interest);
            flow.put("cfosprincipal", amount);
            Map<String, Object> reset = addRate(rows, flow, period[0], rate, fixed);
            reset.put("cfadjstartdate", period[0]);
            reset.put("cfadjenddate", period[1]);
        }
        if (currencySwap && SwapExchangeType.Actual.getValue().equals(bill.getString("endpriextype"))) {
            addFlow(rows, String.valueOf(no), direction, "principal", currency,
                    periodList.getPeriods().get(periodList.getPeriods().size() - 1)[1], amount.multiply(sign));
        }
        return rows;
    }
}
