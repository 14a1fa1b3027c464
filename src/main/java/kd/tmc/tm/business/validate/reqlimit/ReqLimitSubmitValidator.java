/*
 * Runs on submit of a limit bill and checks only the bill itself, with no queries. For each entity
 * it flags an end date set without its start date, then requires at least one entry row and checks
 * the rows for an empty currency or amount and for a currency used twice. Every problem found
 * becomes its own error message on that entity, and all checks run even when an earlier one fails.
 */
package kd.tmc.tm.business.validate.reqlimit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ReqLimitSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Lists the dates and entry fields that validate and valideDate read.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("valistdate");
        selector.add("valienddate");
        selector.add("setstdate");
        selector.add("setenddate");
        selector.add("entryentity");
        selector.add("entryentity.currency");
        selector.add("entryentity.limitamt");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extDataEntities) throws KDBizException {
        for (ExtendedDataEntity data : extDataEntities) {
            DynamicObject entity = data.getDataEntity();
            // Date errors do not stop the entry checks that follow.
            valideDate(data);
            DynamicObjectCollection entryentities = entity.getDynamicObjectCollection("entryentity");
            // With no rows only this message is added and the row loop is skipped.
            if (entryentities.size() == 0) {
                this.addErrorMessage(data, ResManager.loadKDString("请填写额度信息分录。", "ReqLimitSubmitValidator_0", "tmc-tm-business"));
            } else {
                // For rows EUR with amount 10, EUR with amount 20 and one with no currency,
                // hasRepeatCurr and hasEmpty are both set, giving two messages, not one per row.
                boolean hasEmpty = false, hasRepeatCurr = false;// 存在空行;存在重复币种
                List<Long> currencyIds = new ArrayList<>();
                for (DynamicObject entryentity : entryentities) {
                    DynamicObject currency = entryentity.getDynamicObject("currency");
                    BigDecimal limitamt = entryentity.getBigDecimal("limitamt");
                    if (currency != null) {
                        long id = currency.getLong("id");
                        // Currency ids are compared as Long values; the first row with a currency
                        // adds it and later rows with the same id only set the flag.
                        if (currencyIds.contains(id)) {
                            hasRepeatCurr = true;
                        } else {
                            currencyIds.add(id);
                        }
                    } else {
                        hasEmpty = true;
                    }
                    // A missing currency and an amount EmptyUtil treats as empty share one flag
                    // and one message.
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
        }
    }

    /**
     * Each pair is checked on its own, and only for an end date given without its start date.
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
