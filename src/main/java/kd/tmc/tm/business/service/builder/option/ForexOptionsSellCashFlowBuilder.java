/*
 * The sell-currency flows of a forex option: the exercise leg against the principal on the
 * delivery date at the strike rate, and, when the option has a premium, the premium (buysettleamt:
 * negative when paid) on its settle date.
 */
package kd.tmc.tm.business.service.builder.option;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.service.builder.AbstractCashFlowBuilder;

public class ForexOptionsSellCashFlowBuilder extends AbstractCashFlowBuilder {

    @Override
    public List<Map<String, Object>> build(Map<String, Object> context, ModelAgent modelAgent) {
        DynamicObject bill = modelAgent.getDataEntity();
        List<Map<String, Object>> rows = new ArrayList<>();
        Date payDate = deliveryDate(bill);
        Map<String, Object> flow = addFlow(rows, "1", "sell", null, bill.get("sellcurrency"), payDate,
                principalLeg(bill, bill.getBigDecimal("sellamount")).negate());
        addRate(rows, flow, fixDate(bill, payDate), bill.getBigDecimal("exchangerate"), true);
        if (EmptyUtil.isNoEmpty(bill.getBigDecimal("buysettleamt"))) {
            addFlow(rows, "2", "sell", null, bill.get("sellcurrency"), bill.getDate("buysettledate"),
                    bill.getBigDecimal("buysettleamt"));
        }
        return rows;
    }
}
