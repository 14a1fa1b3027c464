/*
 * The receive leg of a rate swap: its flows are received (direction sell).
 */
package kd.tmc.tm.business.service.builder.rate;

import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.model.ModelAgent;

public class RateSwapsSellCashFlowBuilder extends AbstractRateSwapsCashFlowBuilder {

    @Override
    public List<Map<String, Object>> build(Map<String, Object> context, ModelAgent modelAgent) {
        return buildLeg(modelAgent, false);
    }
}
