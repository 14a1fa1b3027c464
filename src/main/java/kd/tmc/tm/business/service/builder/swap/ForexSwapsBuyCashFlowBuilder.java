/*
 * The principal-currency legs of a forex swap: the near flow on the near delivery date at the
 * near rate, and the far flow, which reverses it with the far amount, on the far delivery date at
 * the far rate.
 */
package kd.tmc.tm.business.service.builder.swap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.tm.business.service.builder.AbstractCashFlowBuilder;

public class ForexSwapsBuyCashFlowBuilder extends AbstractCashFlowBuilder {

    @Override
    public List<Map<String, Object>> build(Map<String, Object> context, ModelAgent modelAgent) {
        DynamicObject bill = modelAgent.getDataEntity();
        List<Map<String, Object>> rows = new ArrayList<>();
        Date nearDate = deliveryDate(bill);
        Map<String, Object> near = addFlow(rows, "1", "buy", null, bill.get("currency"), nearDate,
                principalLeg(bill, bill.getBigDecimal("amount")));
        addRate(rows, near, fixDate(bill, nearDate), bill.getBigDecimal("spotrate"), true);
        Date farDate = farDeliveryDate(bill);
        Map<String, Object> far = addFlow(rows, "2", "buy", null, bill.get("currency"), farDate,
                principalLeg(bill, bill.getBigDecimal("buyamount_far")).negate());
        addRate(rows, far, fixDate(bill, farDate), bill.getBigDecimal("forwrate"), true);
        return rows;
    }
}
