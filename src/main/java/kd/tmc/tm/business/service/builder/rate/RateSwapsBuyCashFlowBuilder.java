/*
 * The pay leg of a rate swap: its flows are paid (direction buy).
 */
package kd.tmc.tm.business.service.builder.rate;

import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.model.ModelAgent;

public class RateSwapsBuyCashFlowBuilder extends AbstractRateSwapsCashFlowBuilder {

    @Override
    public List<Map<String, Object>> build(Map<String, Object> context, ModelAgent modelAgent) {
        return buildLeg(modelAgent, true);
    }
}
