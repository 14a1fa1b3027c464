/*
 * The principal-currency leg of a spot or forward trade: one flow in its buy currency on the
 * delivery date, received when the trade buys and paid when it sells, with the deal rate.
 */
package kd.tmc.tm.business.service.builder.forex;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.tm.business.service.builder.AbstractCashFlowBuilder;

public class ForexBuyCashFlowBuilder extends AbstractCashFlowBuilder {

    @Override
    public List<Map<String, Object>> build(Map<String, Object> context, ModelAgent modelAgent) {
        DynamicObject bill = modelAgent.getDataEntity();
        List<Map<String, Object>> rows = new ArrayList<>();
        Date payDate = deliveryDate(bill);
        Map<String, Object> flow = addFlow(rows, "1", "buy", null, bill.get("currency"), payDate, principalLeg(bill, bill.getBigDecimal("amount")));
        addRate(rows, flow, fixDate(bill, payDate), bill.getBigDecimal("spotrate"), true);
        return rows;
    }
}
