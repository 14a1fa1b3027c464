/*
 * Runs the save-time checks for a foreign-exchange request note and adds an error message for each
 * rule it breaks. For each bill, it requires that any referenced limit bill is audited and that a
 * product type is set. It also requires that the invalid date is strictly later than the apply
 * date. The three checks are independent, so one bill can collect all three messages.
 */
package kd.tmc.tm.business.validate.requestnote;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * desc: 外汇交易申请单-保存校验器
 */
public class RequestNoteSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("limtno");
        selector.add("producttype");
        selector.add("applydate");
        selector.add("invaliddate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity data : extendedDataEntities) {
            DynamicObject bill = data.getDataEntity();
            // 外汇交易额度单号。
            DynamicObject limitNo = bill.getDynamicObject("limtno");
            // The limit bill is optional here; only a bill that is present has its status checked.
            if (EmptyUtil.isNoEmpty(limitNo)) {
                String billStatus = limitNo.getString("billstatus");
                if (!TcBillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                    addErrorMessage(data, ResManager.loadKDString("所选交易额度申请单非审核状态，请重新选择后操作。", "RequestNoteSaveValidator_1", "tmc-tm-business"));
                }
            }

            if (EmptyUtil.isEmpty(bill.getDynamicObject("producttype"))) {
                // The field's display name in the current locale is put into the %s placeholder,
                // so the message names the field as the user sees it.
                addErrorMessage(data, ResManager.loadKDString("“%s”不能为空。", "RequestNoteSaveValidator_2", "tmc-tm-business",
                        bill.getDataEntityType().getProperties().get("producttype").getDisplayName().getLocaleValue()));
            }
            Date applyDate = bill.getDate("applydate");
            Date invalidDate = bill.getDate("invaliddate");
            // The check is skipped when either date is missing, and equal dates fail; for example,
            // both dates on the same day give compareTo = 0, which satisfies >= 0 and adds the
            // error.
            if (applyDate != null && invalidDate != null && applyDate.compareTo(invalidDate) >= 0) {
                addErrorMessage(data, ResManager.loadKDString("失效日需大于申请日。", "RequestNoteSaveValidator_3", "tmc-tm-business"));
            }
        }
    }
}
