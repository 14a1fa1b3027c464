/*
 * Runs on save of a limit change bill and rejects it when its limit bill field is empty or when
 * another change bill for the same limit bill is still in saved or submitted status. For each
 * entity in the batch it reads the reqlimit reference, queries tm_reqlimitchgapply for other
 * in-flight bills on that limit bill, and adds at most one error message per check. Errors are
 * recorded against the entity and the loop always goes on to the next one.
 */
package kd.tmc.tm.business.validate.reqlimit;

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
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description TMC ：应用
 *              交易-外汇交易-额度变更单,保存操作校验器
 *              校验额度单是否已关联在途的额度变更单
 */
public class ReqLimitChgApplySaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds to the parent's field list the header dates and entry amounts. Only reqlimit is read by
     * validate below.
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
            DynamicObject reqLimit = entity.getDynamicObject("reqlimit");
            // The field's display name is read from the entity metadata, so the message follows
            // the user's locale.
            if (reqLimit == null) {
                this.addErrorMessage(data, ResManager.loadKDString("“%s”不能为空。", "ReqNoteLimitSaveValidator_0", "tmc-tm-business",
                        entity.getDataEntityType().getProperties().get("reqlimit").getDisplayName().getLocaleValue()));
            } else {
                // Matches change bills on the same limit bill in save or submit status and leaves
                // out this bill's own id, so saving it again does not find itself.
                QFilter qFilter = new QFilter("reqlimit", "=", reqLimit.getPkValue())
                        .and("billstatus", "in", new Object[]{TcBillStatusEnum.SAVE.getValue(), TcBillStatusEnum.SUBMIT.getValue()})
                        .and("id", "!=", entity.getLong("id"));
                DynamicObjectCollection col = QueryServiceHelper.query("tm_reqlimitchgapply", "billno", qFilter.toArray());
                if (EmptyUtil.isNoEmpty(col)) {
                    // The set drops duplicate bill numbers; its join order is not fixed.
                    Set<String> billNoSet = col.stream().map(o -> o.getString("billno")).collect(Collectors.toSet());
                    this.addErrorMessage(data, ResManager.loadKDString("外汇交易额度单“%1$s”已关联在途的额度变更单“%2$s”，请检查。", "ReqLimitList_2", "tmc-tm-formplugin", reqLimit.getString("billno"), String.join("、", billNoSet)));
                }
            }
        }
    }
}
