/*
 * The settlement of a forward rate agreement: one flow on its start date, the difference between
 * the reference and the agreed rate on the notional over the agreement's period, discounted at the
 * reference rate over that period; the buyer (who pays the agreed rate) receives it when the
 * reference rate is higher. Its rate row is fixed settledelay working days before the start and
 * waits for the rate confirmation.
 */
package kd.tmc.tm.business.service.builder.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.tm.business.service.builder.AbstractCashFlowBuilder;
import kd.tmc.tm.common.helper.CalendarHelper;

public class ForwRateAgreeCashFlowBuiler extends AbstractCashFlowBuilder {

    @Override
    public List<Map<String, Object>> build(Map<String, Object> context, ModelAgent modelAgent) {
        DynamicObject bill = modelAgent.getDataEntity();
        List<Map<String, Object>> rows = new ArrayList<>();
        Date start = bill.getDate("startdate");
        BigDecimal fixedRate = bill.getBigDecimal("fixedrate");
        BigDecimal referRate = bill.getBigDecimal("referrate");
        BigDecimal fraction = TradeBusinessHelper.getBaseBasis(start, bill.getDate("enddate"), BasisEnum.getEnum(bill.getString("basis")),
                CalendarHelper.get(bill).toArray(new DynamicObject[0]), null, null, null);
        BigDecimal diff = referRate.subtract(fixedRate).divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP).multiply(fraction);
        BigDecimal discount = BigDecimal.ONE.add(referRate.divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP).multiply(fraction));
        BigDecimal settlement = principalLeg(bill, bill.getBigDecimal("amount").multiply(diff))
                .divide(discount, 2, RoundingMode.HALF_UP);
        Map<String, Object> flow = addFlow(rows, "1", bill.getString("tradedirect"), "interest", bill.get("currency"), start, settlement);
        Map<String, Object> reset = addRate(rows, flow, fixDate(bill, start), fixedRate, false);
        reset.put("cfuserate", referRate);
        return rows;
    }
}
