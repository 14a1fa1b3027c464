/*
 * The flows of a structured deposit: the principal paid in on its value date (1), the interest
 * received at maturity at its expected rate (2, the rate-adjustment flow: its rate row is fixed on
 * the last observation date, or the first, and stays unconfirmed until the rate is known), and the
 * principal received back at maturity (3).
 */
package kd.tmc.tm.business.service.builder.structdeposit;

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
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.service.builder.AbstractCashFlowBuilder;
import kd.tmc.tm.common.helper.CalendarHelper;

public class StructDepositCashFlowBuilder extends AbstractCashFlowBuilder {

    @Override
    public List<Map<String, Object>> build(Map<String, Object> context, ModelAgent modelAgent) {
        DynamicObject bill = modelAgent.getDataEntity();
        List<Map<String, Object>> rows = new ArrayList<>();
        Date start = bill.getDate("intdate");
        Date end = bill.getDate("settledate");
        BigDecimal amount = bill.getBigDecimal("amount");
        BigDecimal rate = bill.getBigDecimal("rate");
        addFlow(rows, "1", "buy", "principal", bill.get("currency"), start, amount.negate());
        BigDecimal fraction = TradeBusinessHelper.getBaseBasis(start, end, BasisEnum.getEnum(bill.getString("basis")),
                CalendarHelper.get(bill).toArray(new DynamicObject[0]), null, null, null);
        BigDecimal interest = amount.multiply(rate).divide(Constants.ONE_HUNDRED, 10, RoundingMode.HALF_UP)
                .multiply(fraction).setScale(2, RoundingMode.HALF_UP);
        Map<String, Object> flow = addFlow(rows, "2", "sell", "interest", bill.get("currency"), end, interest);
        flow.put("cfinterest", interest);
        flow.put("cfosprincipal", amount);
        Date fixDate = EmptyUtil.isEmpty(bill.getDate("lastobsdate")) ? bill.getDate("firstobsdate") : bill.getDate("lastobsdate");
        addRate(rows, flow, fixDate, rate, false);
        addFlow(rows, "3", "sell", "principal", bill.get("currency"), end, amount);
        return rows;
    }
}
