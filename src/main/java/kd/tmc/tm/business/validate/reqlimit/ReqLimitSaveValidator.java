/*
 * Runs on save of a limit bill and adds an error when its bill number is empty, naming the field
 * by its display name from the entity metadata.
 */
package kd.tmc.tm.business.validate.reqlimit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description TMC ：应用
 *      交易-外汇交易-额度单,保存操作校验器
 *      保存时校验必录字段不能为空
 */
public class ReqLimitSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * billno is the only field this check reads, so only it is added to the parent's list.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extDataEntities) throws KDBizException {
        for (ExtendedDataEntity data : extDataEntities) {
            DynamicObject entity = data.getDataEntity();
            // Whatever EmptyUtil treats as an empty string, not only null, is rejected here.
            if (EmptyUtil.isEmpty(entity.getString("billno"))) {
                this.addErrorMessage(data, ResManager.loadKDString("“%s”不能为空。", "ReqNoteLimitSaveValidator_0", "tmc-tm-business",
                        entity.getDataEntityType().getProperties().get("billno").getDisplayName().getLocaleValue()));
            }
        }
    }
}
