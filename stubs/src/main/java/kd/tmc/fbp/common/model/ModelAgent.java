/*
 * Stand-in for the treasury base library's model agent: wraps a trade bill for the cash-flow
 * builders and calculation helpers. The library's agent gives the bill's fields through its own
 * model; this one hands out the bill itself, and nothing here reads the text parameters.
 */
package kd.tmc.fbp.common.model;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ModelAgent {
    private final DynamicObject dataEntity;

    public ModelAgent(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setParam(Map<String, String> param) {
    }
}
