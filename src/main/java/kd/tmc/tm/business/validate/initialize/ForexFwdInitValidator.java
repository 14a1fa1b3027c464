/*
 * Guards ending the initialization of a forex forward init bill: each bill must already be stored
 * and must not be finished yet, and the two checks run independently so one bill can get both
 * messages.
 */
package kd.tmc.tm.business.validate.initialize;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 外汇远期初始化单据结束初始化校验器
 */
public class ForexFwdInitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector(){
        List<String> sic = super.getSelector();
        sic.add("initializestatus");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            // 初始化单据对象
            DynamicObject bill = data.getDataEntity();
            // A bill counts as saved only when it has a primary key and a record with that key
            // exists for its own entity type, so a new bill held only in memory fails here.
            if (EmptyUtil.isEmpty(data.getBillPkId()) || !QueryServiceHelper.exists(bill.getDataEntityType().getName(), data.getBillPkId())) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("请先进行保存，再进行结束初始化。","ForexFwdInitValidator_1", "tmc-tm-business",new Object[0]));
            }
            if ("finished".equals(bill.get("initializestatus"))) {
                this.addErrorMessage(data,
                        ResManager.loadKDString("不能重复结束初始化。","ForexFwdInitValidator_0", "tmc-tm-business", new Object[0]));
            }
        }

    }
}
