/*
 * Lets a request note be updated only when its billstatus equals the audited value; every other
 * status adds one error message for that entity.
 */
package kd.tmc.tm.business.validate.requestnote;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;

/**
 * 描述:更新校验
 */
public class ReqNoteUpdateValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("billno");
		selector.add("org");
		selector.add("producttype");
		selector.add("billstatus");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		for (ExtendedDataEntity entity : extendedDataEntities) {
			// The status is read directly from the extended entity, so billstatus must stay in the
			// selector.
			String billStatus = (String) entity.getValue("billstatus");
			if (!TcBillStatusEnum.AUDIT.getValue().equals(billStatus)) {
				addErrorMessage(entity, ResManager.loadKDString("只能更新已审核数据。", "ReqNoteUpdateValidator_0", "tmc-tm-business"));
			}

		}
	}
}
