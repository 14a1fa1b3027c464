/*
 * Builds the cash flows of one trade bill as rows: a row without "pid" is a flow (its "id", its
 * number "no" and tm_cashflow header fields); a row with "pid" is an entry row (tm_cashflow entrys
 * fields) of the flow whose id it names.
 */
package kd.tmc.tm.business.service.builder;

import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.model.ModelAgent;

public interface ICashFlowBuilder {

    List<Map<String, Object>> build(Map<String, Object> context, ModelAgent modelAgent);
}
