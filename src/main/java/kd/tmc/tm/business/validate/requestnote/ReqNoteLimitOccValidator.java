/*
 * Checks foreign exchange trade request notes at submit against the limit bill each note
 * references in limtno. validate first checks each note's product type against the limit's product
 * types and groups notes by limit id. For each limit it then loads the stored tm_reqlimit bill,
 * indexes its entries by currency id and calls validateLimitAmt. validateLimitAmt rejects notes
 * already recorded as using that limit and totals all grouped notes' amounts per currency.
 * validateLimitCurrencyAmt compares those totals with each currency's remainamt and with the
 * limit's currency set, using groupByLimitCurrency to find which notes to flag. Failures are
 * reported only through addErrorMessage on the affected notes.
 */
package kd.tmc.tm.business.validate.requestnote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.CombReqNoteEnum;
import kd.tmc.tm.common.helper.ReqNoteHelper;
import kd.tmc.tm.common.validator.Validator;

/**
 * 外汇交易申请单，提交时对占用额度单的校验
 *
 */
public class ReqNoteLimitOccValidator extends AbstractTmcBizOppValidator {
    /**
     * Adds the four product entries (spot, swaps, forward, options), their in/out currency and
     * amount fields, and limtno to the fields loaded for the bills, since the amount totals read
     * them.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("spotinfo");
        selector.add("spotcurrencytypein");
        selector.add("spotcurrencytypeout");
        selector.add("spotamountin");
        selector.add("spotamountout");
        selector.add("swapsinfo");
        selector.add("currin");
        selector.add("currout");
        selector.add("amtin");
        selector.add("amtout");
        selector.add("forwardinfo");
        selector.add("currencytypein");
        selector.add("currencytypeout");
        selector.add("amountin");
        selector.add("amountout");
        selector.add("optionsinfo");
        selector.add("opcurrin");
        selector.add("opcurrout");
        selector.add("opamtin");
        selector.add("opamtout");
        selector.add("limtno");
        return selector;
    }

    /**
     * Two passes: the first groups notes by limit id, so the second can load each limit once and
     * compare it with the combined demand of every note that points to it.
     */
    public void validate(ExtendedDataEntity[] entities) throws KDException {
        // key-限额单id，value-外汇交易申请单列表
        Map<Long, List<ExtendedDataEntity>> limit2ReqNoteListMap = new HashMap<>(entities.length);
        for (ExtendedDataEntity data : entities) {
            DynamicObject dataEntity = data.getDataEntity();
            // A note with no limit is skipped entirely, so it gets neither the product type check
            // nor the amount check.
            DynamicObject limit = dataEntity.getDynamicObject("limtno");
            if (EmptyUtil.isEmpty(limit)) {
                continue;
            }
            DynamicObject product = dataEntity.getDynamicObject("producttype");
            String productType = product != null ? product.getString("number") : null;
            // Notes without a product or its number are also left out of the grouping, so their
            // amounts never count against a limit.
            if (EmptyUtil.isEmpty(productType)) {
                continue;
            }
            // 校验该外汇交易申请单的产品类型是否在该外汇交易额度单产品类型范围内
            validateProductType(data, productType);
            // A note that failed the product type check is still grouped, so its amounts still
            // count toward the limit totals.
            long limitId = limit.getLong("id");
            // 按照限额ID，添加外汇交易申请单
            if (limit2ReqNoteListMap.containsKey(limitId)) {
                List<ExtendedDataEntity> list = limit2ReqNoteListMap.get(limitId);
                list.add(data);
                limit2ReqNoteListMap.put(limitId, list);
            } else {
                List<ExtendedDataEntity> reqNoteBills = new ArrayList<>();
                reqNoteBills.add(data);
                limit2ReqNoteListMap.put(limitId, reqNoteBills);
            }
        }

        // 校验交易申请单金额与限额单币种、且占用额度
        for (Map.Entry<Long, List<ExtendedDataEntity>> reqNoteGroup : limit2ReqNoteListMap.entrySet()) {
            Long limitId = reqNoteGroup.getKey();
            List<ExtendedDataEntity> reqNoteList = reqNoteGroup.getValue();
            // Reloads the limit by id rather than using the limtno reference, so remainamt comes
            // from the stored bill; a limit that no longer loads is skipped silently.
            DynamicObject limitDb = TmcDataServiceHelper.loadSingle(limitId, "tm_reqlimit");
            if (EmptyUtil.isEmpty(limitDb)) {
                continue;
            }
            DynamicObjectCollection limitEntries = limitDb.getDynamicObjectCollection("entryentity");
            // key-币种ID,value-币种分录
            Map<Long, DynamicObject> limitCurrAmtMap = new HashMap<>();
            // One entry per currency is expected; if two entries share a currency, the later one
            // replaces the earlier one in the map.
            for (DynamicObject limitEntry : limitEntries) {
                DynamicObject curr = limitEntry.getDynamicObject("currency");
                Long currId = (Long) curr.getPkValue();
                limitCurrAmtMap.put(currId, limitEntry);
            }

            // 校验的控制
            validateLimitAmt(limitDb, limitCurrAmtMap, reqNoteList, entities);
        }
    }

    /**
     * Totals are summed across every note for this limit, so the check applies to their combined
     * demand: notes of USD 60 and USD 50 against a remainamt of 100 give 110, and both notes are
     * flagged.
     */
    private void validateLimitAmt(DynamicObject limit, Map<Long, DynamicObject> limitCurrAmtMap,
                                  List<ExtendedDataEntity> reqNoteList, ExtendedDataEntity[] entities) {
        // key-交易币种id，value-交易金额合计
        Map<Long, BigDecimal> reqnoteCurrencyAmtMap = new HashMap<>();
        // key-交易币种id，value-交易币种
        Map<Long, String> reqnoteCurrencyMap = new HashMap<>();
        for (ExtendedDataEntity extendedDataEntity : reqNoteList) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            DynamicObject product = entity.getDynamicObject("producttype");
            String productType = product.getString("number");
            CombReqNoteEnum combReqNoteEnum = CombReqNoteEnum.getByProductType(productType);
            // A product number with no CombReqNoteEnum mapping means the note is neither checked
            // for earlier use nor counted in the totals.
            if (combReqNoteEnum == null) {
                continue;
            }
            String entryName = combReqNoteEnum.getEntryName();
            DynamicObjectCollection reqNoteEntries = entity.getDynamicObjectCollection(entryName);
            if (EmptyUtil.isEmpty(reqNoteEntries)) {
                continue;
            }
            // 判断交易申请单是否已经占用额度单的外汇交易额度，如果已经占用，则不允许提交，防止重复占用额度
            validateIsUsed(extendedDataEntity, limit);
            // 合计交易金额
            ReqNoteHelper.sumReqNoteCurrAndAmt(reqNoteEntries, combReqNoteEnum, reqnoteCurrencyAmtMap, reqnoteCurrencyMap);
        }

        // 校验外汇交易申请单中的币种是否与限额单币种一致，并满足可用额度
        validateLimitCurrencyAmt(limit, limitCurrAmtMap, reqnoteCurrencyAmtMap, reqnoteCurrencyMap, entities);
    }


    /**
     * 判断外汇交易申请单是否已经占用额度单的外汇交易额度
     *
     * @param extendedDataEntity 交易申请单
     * @param limit              外汇交易额度单
     */
    private void validateIsUsed(ExtendedDataEntity extendedDataEntity, DynamicObject limit) {
        // Any tm_reqlimit_use record for this limit with an entry whose billid is this note's id
        // and whose billuseamt is above zero counts as an existing use.
        DynamicObject entity = extendedDataEntity.getDataEntity();
        long reqId = entity.getLong("id");
        long limitId = limit.getLong("id");
        String limitBillNo = limit.getString("billno");
        QFilter qf = new QFilter("limitid", "=", limitId);
        qf.and(new QFilter("entryentity.billid", "=", reqId))
                .and(new QFilter("entryentity.billuseamt", ">", BigDecimal.ZERO));
        boolean exists = QueryServiceHelper.exists("tm_reqlimit_use", qf.toArray());
        if (exists) {
            addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("单据已经占用过外汇额度单%s。", "ReqNoteLimitOccValidator_4",
                            "tmc-tm-business", limitBillNo));
        }
    }


    /**
     * 校验交易申请单中的产品类型，是否在交易额度单所选的产品类型范围内
     *
     * @param data        交易申请单
     * @param productType 交易产品类型
     */
    private void validateProductType(ExtendedDataEntity data, String productType) {
        // The limit comes from the note's own limtno and not from the stored bill. Product types
        // are compared by number, so a limit with an empty product type list rejects every note.
        DynamicObject entity = data.getDataEntity();
        DynamicObject limit = entity.getDynamicObject("limtno");
        if (EmptyUtil.isEmpty(limit)) {
            return;
        }
        // 限额单中的产品类型数据
        DynamicObjectCollection limitProductType = limit.getDynamicObjectCollection("producttype");
        List<String> limitProductNumbers = limitProductType.stream()
                .map(e -> e.getDynamicObject("fbasedataid").getString("number"))
                .collect(Collectors.toList());
        // 交易申请单的产品类型，不在额度单产品类型中
        if (!limitProductNumbers.contains(productType)) {
            addErrorMessage(data,
                    ResManager.loadKDString("外汇交易额度单的产品类型不包含该产品类型，请选择其他的额度单。", "ReqNoteLimitOccValidator_3",
                            "tmc-tm-business"));
        }
    }

    /**
     * 校验交易申请单中的币种，是否包含在交易额度单的币种范围内，及金额是否超过可用额度
     *
     * @param limit             外汇交易额度单
     * @param limitCurrencyMap  key-交易币种id，value-额度分录
     * @param reqnoteCurrencyAmtMap  key-交易币种id，value-交易金额
     * @param entities      交易申请单列表
     */
    private void validateLimitCurrencyAmt(DynamicObject limit, Map<Long, DynamicObject> limitCurrencyMap,
                                          Map<Long, BigDecimal> reqnoteCurrencyAmtMap, Map<Long, String> reqnoteCurrencyMap, ExtendedDataEntity[] entities) {
        // isContainCurr records whether any summed currency is missing from the limit. currencyIds
        // keeps only the missing ones that have a name in reqnoteCurrencyMap, so the message can
        // show that name.
        boolean isContainCurr = true;
        List<Long> currencyIds = new ArrayList<>(2);
        // Grouped once, when first needed, so the grouping's own messages are added once.
        Map<Long, Set<ExtendedDataEntity>> currency2ReqNoteListMap = null;
        for (Map.Entry<Long, BigDecimal> entry : reqnoteCurrencyAmtMap.entrySet()) {
            Long currencyId = entry.getKey();
            BigDecimal amt = entry.getValue();
            // Currencies whose total EmptyUtil treats as empty are skipped and never checked
            // against the limit.
            if (EmptyUtil.isEmpty(amt)) {
                continue;
            }
            // 交易申请单币种在交易额度单币种中不存在
            if (!limitCurrencyMap.containsKey(currencyId)) {
                isContainCurr = false;
                if (reqnoteCurrencyMap.get(currencyId) != null) {
                    currencyIds.add(currencyId);
                }
                continue;
            }
            DynamicObject currEntry = limitCurrencyMap.get(currencyId);
            BigDecimal remainamt = currEntry.getBigDecimal("remainamt");
            DynamicObject entryCurrency = currEntry.getDynamicObject("currency");
            // Only a total strictly above remainamt fails: with remainamt 100, a total of 100
            // passes and 100.01 is flagged.
            if (remainamt.compareTo(amt) < 0) {
                // Every note in the batch that uses this limit and has a positive amount in this
                // currency gets the shortage message, not just the notes whose amounts pushed the
                // total over.
                if (currency2ReqNoteListMap == null) {
                    currency2ReqNoteListMap = groupByLimitCurrency(entities, limit);
                }
                //根据币种给币种对应的单据加错误提示
                if (currency2ReqNoteListMap.containsKey(entryCurrency.getLong("id"))) {
                    Set<ExtendedDataEntity> set = currency2ReqNoteListMap.get(entryCurrency.getLong("id"));
                    for (ExtendedDataEntity data : set) {
                        addErrorMessage(data,
                                String.format(ResManager.loadKDString("外汇交易额度单%1$s的%2$s对应的剩余额度不足，无法提交，请修改单据。",
                                        "ReqNoteLimitOccValidator_1", "tmc-tm-business"), limit.getString("billno"), entryCurrency.getString("number")));
                    }
                }
            }
        }

        // 校验币种是否在交易额度单中同时比对币种是否一致
        if (!isContainCurr) {
            if (currency2ReqNoteListMap == null) {
                currency2ReqNoteListMap = groupByLimitCurrency(entities, limit);
            }
            for (Long currencyId : currencyIds) {
                // 根据币种给币种对应的单据加错误提示
                if (currency2ReqNoteListMap.containsKey(currencyId)) {
                    Set<ExtendedDataEntity> set = currency2ReqNoteListMap.get(currencyId);
                    for (ExtendedDataEntity data : set) {
                        addErrorMessage(data,
                                String.format(ResManager.loadKDString("交易申请单的%1$s交易币种与选定的外汇交易额度单%2$s的额度币种不一致，无法提交，请修改单据。",
                                        "ReqNoteLimitOccValidator_2", "tmc-tm-business"), reqnoteCurrencyMap.get(currencyId), limit.getString("billno")));
                    }
                }
            }
        }
    }

    /**
     * 根据交易申请单的币种将币种对应的单据分组
     * @param entities 交易申请单列表
     * @param limit    外汇交易额度单
     * @return key-币种id，value-该币种对应的交易申请单
     */
    private Map<Long, Set<ExtendedDataEntity>> groupByLimitCurrency(ExtendedDataEntity[] entities, DynamicObject limit){
        // Scans every entity, keeps only the notes whose limtno has this limit's id, and maps each
        // currency with a positive buy or sell amount to the set of those notes. A set is used so
        // a note with several rows in one currency appears only once. A note without producttype
        // gets the message from Validator and is not grouped.
        Map<Long, Set<ExtendedDataEntity>> currency2ReqNoteListMap = new HashMap<>(4);
        for (ExtendedDataEntity data : entities) {
            DynamicObject bill = data.getDataEntity();
            String msg = Validator.validateAndReturnErrorMsg(bill, "billno",  new String[] { "producttype" });
            if (EmptyUtil.isNoEmpty(msg)) {
                addErrorMessage(data, msg);
            } else {
                DynamicObject productType = bill.getDynamicObject("producttype");
                String productTypeId = productType.getString("id");
                // Entry and field names come from ReqNoteHelper keyed by product type id, while
                // validateLimitAmt picks its entry through CombReqNoteEnum by product number.
                String entryEntityProp = ReqNoteHelper.entryEntityProp(productTypeId);
                String buyAmountProp = ReqNoteHelper.buyAmountProp(productTypeId);
                String sellAmountProp = ReqNoteHelper.sellAmountProp(productTypeId);
                String buyCurrencyProp = ReqNoteHelper.buyCurrencyProp(productTypeId);
                String sellCurrencyProp = ReqNoteHelper.sellCurrencyProp(productTypeId);
                DynamicObject limitBillF7 = bill.getDynamicObject("limtno");
                if (limitBillF7 != null && limit.getLong("id") == limitBillF7.getLong("id")) {
                    for (DynamicObject row : bill.getDynamicObjectCollection(entryEntityProp)) {
                        BigDecimal buyAmount = row.getBigDecimal(buyAmountProp);
                        if (EmptyUtil.isNoEmpty(buyAmount) && buyAmount.compareTo(BigDecimal.ZERO) > 0) {
                            msg = Validator.validateEntryRowAndReturnErrorMsg(bill, row, "billno",
                                    new String[] { buyCurrencyProp });
                            if (EmptyUtil.isNoEmpty(msg)) {
                                addErrorMessage(data, msg);
                                // A row with a positive buy amount but no buy currency gets an
                                // error, and the continue also skips that row's sell side.
                                continue;
                            }
                            Long buyCurrencyId = row.getDynamicObject(buyCurrencyProp).getLong("id");
                            currency2ReqNoteListMap.putIfAbsent(buyCurrencyId, new HashSet<>());
                            currency2ReqNoteListMap.get(buyCurrencyId).add(data);
                        }
                        BigDecimal sellAmount = row.getBigDecimal(sellAmountProp);
                        if (EmptyUtil.isNoEmpty(sellAmount) && sellAmount.compareTo(BigDecimal.ZERO) > 0) {
                            msg = Validator.validateEntryRowAndReturnErrorMsg(bill, row, "billno",
                                    new String[] { sellCurrencyProp });
                            if (EmptyUtil.isNoEmpty(msg)) {
                                addErrorMessage(data, msg);
                                continue;
                            }
                            Long sellCurrencyId = row.getDynamicObject(sellCurrencyProp).getLong("id");
                            currency2ReqNoteListMap.putIfAbsent(sellCurrencyId, new HashSet<>());
                            currency2ReqNoteListMap.get(sellCurrencyId).add(data);
                        }
                    }
                }
            }
        }
        return currency2ReqNoteListMap;
    }

}
