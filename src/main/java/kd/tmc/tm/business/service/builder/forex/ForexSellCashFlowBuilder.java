/*
 * The other leg of a spot or forward trade: one flow in its sell currency on the delivery date,
 * paid when the trade buys and received when it sells, with the deal rate.
 */
package kd.tmc.tm.business.service.builder.forex;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.tm.business.service.builder.AbstractCashFlowBuilder;

public class ForexSellCashFlowBuilder extends AbstractCashFlowBuilder {

    @Override
    public List<Map<String, Object>> build(Map<String, Object> context, ModelAgent modelAgent) {
        DynamicObject bill = modelAgent.getDataEntity();
        List<Map<String, Object>> rows = new ArrayList<>();
        Date payDate = deliveryDate(bill);
        Map<String, Object> flow = addFlow(rows, "1", "sell", null, bill.get("sellcurrency"), payDate, principalLeg(bill, bill.getBigDecimal("sellamount")).negate());
        addRate(rows, flow, fixDate(bill, payDate), bill.getBigDecimal("spotrate"), true);
        return rows;
    }
}
