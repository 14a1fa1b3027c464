/*
 * Runs on submit of a limit change bill and gathers every problem it finds into error messages
 * rather than stopping at the first one. For each entity it checks the date pairs, then the entry
 * rows for empty currency or amount and for repeated currencies. It then checks that a limit bill
 * is chosen and has no other in-flight change bill, and that no row asks for less than the
 * matching currency's used amount on that limit bill. The used amounts come from loading the full
 * tm_reqlimit bill, matched to rows by currency id.
 */
package kd.tmc.tm.business.validate.reqlimit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description TMC ：应用
 *      交易-外汇交易-额度变更单,提交操作校验器
 *      校验申请额度应大于或等于已用额度
 *      校验额度单是否已关联在途的额度变更单
*/
public class ReqLimitChgApplySubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Same field list as the save check; the entry currency and limitamt are read below.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("reqlimit");
        selector.add("valistdate");
        selector.add("valiterm");
        selector.add("valienddate");
        selector.add("setstdate");
        selector.add("setterm");
        selector.add("setenddate");
        selector.add("entryentity");
        selector.add("entryentity.currency");
        selector.add("entryentity.limitamt");
        selector.add("entryentity.useamt");
        selector.add("entryentity.remainamt");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extDataEntities) throws KDBizException {
        for (ExtendedDataEntity data : extDataEntities) {
            DynamicObject entity = data.getDataEntity();
            // Date errors are added first and do not stop the later checks, so one submit can
            // report several messages.
            valideDate(data);
            DynamicObjectCollection entryentities = entity.getDynamicObjectCollection("entryentity");
            // With no rows the empty and duplicate checks are skipped and only this message is
            // added.
            if (entryentities.size() == 0) {
                this.addErrorMessage(data, ResManager.loadKDString("请填写额度信息分录。", "ReqLimitSubmitValidator_0", "tmc-tm-business"));
            } else {
                // Each flag gives at most one message however many rows hit it; for rows USD, USD
                // and one with no currency, both flags end up true and two messages are added.
                boolean hasEmpty = false, hasRepeatCurr = false;// 存在空行;存在重复币种
                List<Long> currencyIds = new ArrayList<>();
                for (DynamicObject entryentity : entryentities) {
                    DynamicObject currency = entryentity.getDynamicObject("currency");
                    BigDecimal limitamt = entryentity.getBigDecimal("limitamt");
                    if (currency != null) {
                        long id = currency.getLong("id");
                        // A repeated id is only flagged, not added again, so the list holds each
                        // currency once.
                        if (currencyIds.contains(id)) {
                            hasRepeatCurr = true;
                        } else {
                            currencyIds.add(id);
                        }
                    } else {
                        hasEmpty = true;
                    }
                    // Whatever EmptyUtil treats as an empty amount counts the same as a missing
                    // currency.
                    if (EmptyUtil.isAnyoneEmpty(limitamt)) {
                        hasEmpty = true;
                    }
                }
                if (hasEmpty) {
                    this.addErrorMessage(data, ResManager.loadKDString("请注意，额度信息分录中的额度币别和申请额度不能为空。", "ReqLimitSubmitValidator_2", "tmc-tm-business"));
                }
                if (hasRepeatCurr) {
                    this.addErrorMessage(data, ResManager.loadKDString("额度信息分录的额度币种不能重复。", "ReqLimitSubmitValidator_1", "tmc-tm-business"));
                }
            }
            // Runs whatever the entry checks found.
            DynamicObject reqLimit = entity.getDynamicObject("reqlimit");
            if (reqLimit == null) {
                this.addErrorMessage(data, ResManager.loadKDString("“%s”不能为空。", "ReqNoteLimitSaveValidator_0", "tmc-tm-business",
                        entity.getDataEntityType().getProperties().get("reqlimit").getDisplayName().getLocaleValue()));
            } else {
                // Same in-flight filter as on save: same limit bill, save or submit status, this
                // bill's own id left out.
                QFilter qFilter = new QFilter("reqlimit", "=", reqLimit.getPkValue())
                        .and("billstatus", "in", new Object[]{TcBillStatusEnum.SAVE.getValue(), TcBillStatusEnum.SUBMIT.getValue()})
                        .and("id", "!=", entity.getLong("id"));
                DynamicObjectCollection col = QueryServiceHelper.query("tm_reqlimitchgapply", "billno", qFilter.toArray());
                if (EmptyUtil.isNoEmpty(col)) {
                    Set<String> billNoSet = col.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());
                    this.addErrorMessage(data, ResManager.loadKDString("外汇交易额度单“%1$s”已关联在途的额度变更单“%2$s”，请检查。", "ReqLimitList_2", "tmc-tm-formplugin", reqLimit.getString("billno"), String.join("、", billNoSet)));
                }
                // 校验申请额度应该大于或等于已用额度
                DynamicObject limitBill = TmcDataServiceHelper.loadSingle(reqLimit.getPkValue(), "tm_reqlimit");
                for (DynamicObject row : entity.getDynamicObjectCollection("entryentity")) {
                    DynamicObject currency = row.getDynamicObject("currency");
                    if (currency == null) {
                        // 币别为空的分录已在上方提示
                        continue;
                    }
                    long currencyId = currency.getLong("id");
                    // A row whose currency has no entry on the limit bill gets no targetRow and is
                    // not compared.
                    DynamicObject targetRow = limitBill.getDynamicObjectCollection("entryentity").stream().filter(o -> {
                        return currencyId == o.getDynamicObject("currency").getLong("id");
                    }).findAny().orElse(null);
                    if (targetRow != null) {
                        BigDecimal amt = row.getBigDecimal("limitamt");
                        BigDecimal useAmt = targetRow.getBigDecimal("useamt");
                        // For limitamt 100 against useamt 120 the message is added; 120 against
                        // 120 passes. A message is added for each row that fails.
                        if (amt.compareTo(useAmt) < 0) {
                            this.addErrorMessage(data, ResManager.loadKDString("申请额度应该大于或等于已用额度，请检查。", "ReqLimitChgApplySubmitValidator_0", "tmc-tm-business"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Only flags an end date given without its start date; the order of the two dates is not
     * compared and the validity and trading pairs are checked separately.
     */
    private void valideDate(ExtendedDataEntity data) {
        DynamicObject entity = data.getDataEntity();
        Date valienddate = entity.getDate("valienddate");
        Date valistdate = entity.getDate("valistdate");
        Date setstdate = entity.getDate("setstdate");
        Date setenddate = entity.getDate("setenddate");
        if (!EmptyUtil.isEmpty(valienddate) && EmptyUtil.isEmpty(valistdate)) {
            this.addErrorMessage(data, ResManager.loadKDString("额度到期日有值，额度生效日不能为空。", "ReqLimitSubmitValidator_3", "tmc-tm-business"));
        }
        if (!EmptyUtil.isEmpty(setenddate) && EmptyUtil.isEmpty(setstdate)) {
            this.addErrorMessage(data, ResManager.loadKDString("交易到期日有值，交易开始日不能为空。", "ReqLimitSubmitValidator_4", "tmc-tm-business"));
        }
    }
}
