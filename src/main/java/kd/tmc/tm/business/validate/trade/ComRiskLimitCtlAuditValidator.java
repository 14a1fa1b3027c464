/*
 * Runs audit-time checks on hedge trade bills in two independent passes over the batch, and errors
 * from both passes collect on the same entity. The first pass rejects forex spot, forward, swap or
 * option bills that are flagged abandoned. The second pass is skipped when the operation carries
 * the combtrade_audit variable, and it rejects bills marked composeaudit that are in submit
 * status. Both passes read only fields that getSelector requests.
 */
package kd.tmc.tm.business.validate.trade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * <p>
 * 保值交易-组合保值交易审核校验器<br>
 * 校验外汇交易单是否已关闭，以及联动生成的组合交易单状态<br>
 * </p>
 *
 */
public class ComRiskLimitCtlAuditValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// Adds protecttype, abandoned, composeaudit and billstatus to the base selector, because
		// validate reads every one of them from the loaded bill.
		List<String> selector = super.getSelector();
		selector.add("id");
		selector.add("composeaudit");
		selector.add("billstatus");
		selector.add("abandoned");
		selector.add("protecttype");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		//校验数据关闭
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObject protectType = bill.getDynamicObject("protecttype");
			// A null protecttype skips the abandoned check entirely, and any product type outside
			// the four forex ids also passes this pass.
			if (protectType != null
					&& (ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id"))
							|| ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))
							|| ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))
							|| ProductTypeEnum.FOREXOPTION.getId().equals(protectType.getString("id")))) {
				if (bill.getBoolean("abandoned")) {
					addErrorMessage(data, ResManager.loadKDString("该交易单关联的上游申请单已关闭，无法执行后续操作。",
							"BusinessBillSettleOpValidator_15", "tmc-tm-business"));
				}
			}
		}

		DynamicObject dataEntity;
		// Callers that put combtrade_audit into the option variables bypass this pass. Only the
		// key's presence is tested, never its value.
		if(!getOption().getVariables().containsKey("combtrade_audit")) {
			//校验联动生成的组合交易单，组合交易单未提交时不允许审核
			for (ExtendedDataEntity extendedDataEntity : dataEntities) {
				dataEntity = extendedDataEntity.getDataEntity();
				String billStatus = dataEntity.getString("billstatus");
				boolean composeAudit = dataEntity.getBoolean("composeaudit");
				if (composeAudit && (TcBillStatusEnum.SUBMIT.getValue()
						.equals(billStatus))) {
					addErrorMessage(extendedDataEntity, TeBizResource.ComRiskAuditValidator());
				}
			}
		}
	}
}
