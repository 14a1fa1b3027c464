/*
 * Takes limit amounts for request-note bills at submit. It walks each bill as
 * ReqNoteLimitReturnService does (product type to entry collection, limit record reloaded, entry
 * amounts totalled per currency) and hands bill, limit and map to ReqLimitHelper.occLimitAmt.
 */
package kd.tmc.tm.business.opservice.requestnote;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.tm.common.helper.ReqLimitHelper;

public class ReqNoteLimitOccService extends ReqNoteLimitReturnService {

    @Override
    protected void applyLimit(DynamicObject entity, DynamicObject limitDb, Map<Long, BigDecimal> reqnoteCurrencyMap) {
        ReqLimitHelper.occLimitAmt(entity, limitDb, reqnoteCurrencyMap);
    }
}
