/*
 * The sell-currency legs of a forex swap: the near flow against the near principal on the near
 * delivery date, and the far flow, which reverses it with the far sell amount, on the far
 * delivery date.
 */
package kd.tmc.tm.business.service.builder.swap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.tm.business.service.builder.AbstractCashFlowBuilder;

public class ForexSwapsSellCashFlowBuilder extends AbstractCashFlowBuilder {

    @Override
    public List<Map<String, Object>> build(Map<String, Object> context, ModelAgent modelAgent) {
        DynamicObject bill = modelAgent.getDataEntity();
        List<Map<String, Object>> rows = new ArrayList<>();
        Date nearDate = deliveryDate(bill);
        Map<String, Object> near = addFlow(rows, "1", "sell", null, bill.get("sellcurrency"), nearDate,
                principalLeg(bill, bill.getBigDecimal("sellamount")).negate());
        addRate(rows, near, fixDate(bill, nearDate), bill.getBigDecimal("spotrate"), true);
        Date farDate = farDeliveryDate(bill);
        Map<String, Object> far = addFlow(rows, "2", "sell", null, bill.get("sellcurrency"), farDate,
                principalLeg(bill, bill.getBigDecimal("sellamount_far")));
        addRate(rows, far, fixDate(bill, farDate), bill.getBigDecimal("forwrate"), true);
        return rows;
    }
}
