/*
 * Returns limit amounts held by request-note bills. For each bill it resolves the product type to
 * its entry collection and reloads the referenced limit record. It then totals the entry amounts
 * into a Long-keyed map through ReqNoteHelper and hands bill, limit and map to
 * ReqLimitHelper.returnLimitAmt. getSelector must list every entry field these helpers read,
 * because process only sees properties that were loaded.
 */
package kd.tmc.tm.business.opservice.requestnote;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.CombReqNoteEnum;
import kd.tmc.tm.common.helper.ReqLimitHelper;
import kd.tmc.tm.common.helper.ReqNoteHelper;

public class ReqNoteLimitReturnService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ReqNoteLimitReturnService.class);

    /**
     * Adds the product type and the limit reference. For each of the four entry collections (spot,
     * swaps, forward, options) it also adds the in and out currency, in and out amount and
     * business date, so whichever entry the product type selects is populated; paths take the form
     * entry.field, e.g. spotinfo.spotamountin.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("spotinfo");
        selector.add(StringUtils.join(new String[]{"spotinfo", ".", "spotcurrencytypein"}));
        selector.add(StringUtils.join(new String[]{"spotinfo", ".", "spotcurrencytypeout"}));
        selector.add(StringUtils.join(new String[]{"spotinfo", ".", "spotamountin"}));
        selector.add(StringUtils.join(new String[]{"spotinfo", ".", "spotamountout"}));
        selector.add(StringUtils.join(new String[]{"spotinfo", ".", "spbizdate"}));
        selector.add("swapsinfo");
        selector.add(StringUtils.join(new String[]{"swapsinfo", ".", "currin"}));
        selector.add(StringUtils.join(new String[]{"swapsinfo", ".", "currout"}));
        selector.add(StringUtils.join(new String[]{"swapsinfo", ".", "amtin"}));
        selector.add(StringUtils.join(new String[]{"swapsinfo", ".", "amtout"}));
        selector.add(StringUtils.join(new String[]{"swapsinfo", ".", "swbizdate"}));
        selector.add("forwardinfo");
        selector.add(StringUtils.join(new String[]{"forwardinfo", ".", "currencytypein"}));
        selector.add(StringUtils.join(new String[]{"forwardinfo", ".", "currencytypeout"}));
        selector.add(StringUtils.join(new String[]{"forwardinfo", ".", "amountin"}));
        selector.add(StringUtils.join(new String[]{"forwardinfo", ".", "amountout"}));
        selector.add(StringUtils.join(new String[]{"forwardinfo", ".", "fobizdate"}));
        selector.add("optionsinfo");
        selector.add(StringUtils.join(new String[]{"optionsinfo", ".", "opcurrin"}));
        selector.add(StringUtils.join(new String[]{"optionsinfo", ".", "opcurrout"}));
        selector.add(StringUtils.join(new String[]{"optionsinfo", ".", "opamtin"}));
        selector.add(StringUtils.join(new String[]{"optionsinfo", ".", "opamtout"}));
        selector.add(StringUtils.join(new String[]{"optionsinfo", ".", "opbizdate"}));
        selector.add("producttype");
        selector.add("limtno");
        return selector;
    }

    public void process(DynamicObject[] entities) throws KDException {
        // The start and end lines both carry the current thread id, which pairs them for one call.
        logger.info("start process limitocc :"+Thread.currentThread().getId());
        for (DynamicObject entity : entities) {
            // Bills are handled one at a time and independently; a bill that fails any check below
            // is skipped without affecting the rest.
            returnLimit(entity);
        }
        logger.info("end process limitocc :"+Thread.currentThread().getId());
    }

    private void returnLimit(DynamicObject entity) {

        DynamicObject productType = entity.getDynamicObject("producttype");
        // With no product type no entry collection can be chosen, so nothing is returned for this
        // bill.
        if (EmptyUtil.isEmpty(productType)) {
            return;
        }
        String number = productType.getString("number");
        // The product type's number, not its id, selects the enum constant that names the entry
        // collection and is passed on to the summing helper.
        CombReqNoteEnum productTypeEnum = CombReqNoteEnum.getByProductType(number);
        String entryName = productTypeEnum.getEntryName();
        DynamicObjectCollection reqNoteEntries = entity.getDynamicObjectCollection(entryName);
        DynamicObject limit = entity.getDynamicObject("limtno");
        if (EmptyUtil.isEmpty(limit)) {
            return;
        }
        long limitId = limit.getLong("id");
        // The limit is reloaded by id from tm_reqlimit instead of using the referenced object, so
        // the helper works on the stored record rather than on the fields loaded with the bill.
        DynamicObject limitDb = TmcDataServiceHelper.loadSingle(limitId, "tm_reqlimit");
        // Stops when the limit record cannot be loaded or the bill's entry has no rows.
        if (EmptyUtil.isAnyoneEmpty(limitDb, reqNoteEntries)) {
            return;
        }

        // A new map per bill keeps one bill's totals from mixing into another's;
        // sumReqNoteCurrAndAmt fills it and returnLimitAmt reads it.
        Map<Long, BigDecimal> reqnoteCurrencyMap = new HashMap<>();
        ReqNoteHelper.sumReqNoteCurrAndAmt(reqNoteEntries, productTypeEnum,reqnoteCurrencyMap,null);
        applyLimit(entity, limitDb, reqnoteCurrencyMap);
    }

    /** Gives the bill's amounts back to its limit; ReqNoteLimitOccService takes them instead. */
    protected void applyLimit(DynamicObject entity, DynamicObject limitDb, Map<Long, BigDecimal> reqnoteCurrencyMap) {
        ReqLimitHelper.returnLimitAmt(entity, limitDb, reqnoteCurrencyMap, true);
    }

}
