/*
 * Takes limit amounts for request-note bills at submit, the mirror of ReqNoteLimitReturnService.
 * For each bill it resolves the product type to its entry collection and reloads the referenced
 * limit record. It then totals the entry amounts into a Long-keyed map through ReqNoteHelper and
 * hands bill, limit and map to ReqLimitHelper.occLimitAmt. The fields these helpers read are loaded
 * through the selectors of ReqNoteSubmitValidator and ReqNoteLimitOccValidator on the same submit.
 */
package kd.tmc.tm.business.opservice.requestnote;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.CombReqNoteEnum;
import kd.tmc.tm.common.helper.ReqLimitHelper;
import kd.tmc.tm.common.helper.ReqNoteHelper;

public class ReqNoteLimitOccService extends AbstractTmcBizOppService {

    public void process(DynamicObject[] entities) throws KDException {
        for (DynamicObject entity : entities) {
            // Bills are handled one at a time and independently; a bill that fails any check below
            // is skipped without affecting the rest.
            occLimit(entity);
        }
    }

    private void occLimit(DynamicObject entity) {

        DynamicObject productType = entity.getDynamicObject("producttype");
        // With no product type no entry collection can be chosen, so nothing is taken for this
        // bill.
        if (EmptyUtil.isEmpty(productType)) {
            return;
        }
        String number = productType.getString("number");
        CombReqNoteEnum productTypeEnum = CombReqNoteEnum.getByProductType(number);
        String entryName = productTypeEnum.getEntryName();
        DynamicObjectCollection reqNoteEntries = entity.getDynamicObjectCollection(entryName);
        DynamicObject limit = entity.getDynamicObject("limtno");
        if (EmptyUtil.isEmpty(limit)) {
            return;
        }
        long limitId = limit.getLong("id");
        DynamicObject limitDb = TmcDataServiceHelper.loadSingle(limitId, "tm_reqlimit");
        // Stops when the limit record cannot be loaded or the bill's entry has no rows.
        if (EmptyUtil.isAnyoneEmpty(limitDb, reqNoteEntries)) {
            return;
        }

        // A new map per bill keeps one bill's totals from mixing into another's.
        Map<Long, BigDecimal> reqnoteCurrencyMap = new HashMap<>();
        ReqNoteHelper.sumReqNoteCurrAndAmt(reqNoteEntries, productTypeEnum,reqnoteCurrencyMap,null);
        ReqLimitHelper.occLimitAmt(entity, limitDb, reqnoteCurrencyMap);
    }

}
