/*
 * Blocks changes to a forex forward or forex swap lifecycle bill whose operation is one of the
 * defer or maudate variants. For such bills it requires the spot rate and either a date range or a
 * delivery date. It then looks up the business record created from this bill. It rejects the
 * change if a later business bill or a profit-and-loss provision already references that record.
 * Bills of other products or operations pass unchecked.
 */
package kd.tmc.tm.business.validate.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;

public class BusinessBillAlterOpValidator extends AbstractTmcBizOppValidator {
    @Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		// Each bill is checked on its own and every rule runs, so one bill can collect several
		// messages without stopping the others.
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObject tradeBill = bill.getDynamicObject("tradebill");
			DynamicObject productType = tradeBill.getDynamicObject("protecttype");
			if ((ProductTypeEnum.FOREXFORWARD.getId().equals(productType.getString("id"))
					|| ProductTypeEnum.FOREXSWAPS.getId().equals(productType.getString("id")))
					&& (BizOperateEnum.defer.getValue().equals(bill.getString("operate"))
							|| BizOperateEnum.defer_n.getValue().equals(bill.getString("operate")) || BizOperateEnum.defer_f.getValue().equals(bill.getString("operate"))
							|| BizOperateEnum.maudate.getValue().equals(bill.getString("operate")) || BizOperateEnum.maudate_n.getValue().equals(bill.getString("operate")) || BizOperateEnum.maudate_f.getValue().equals(bill.getString("operate")))) {
				checkEmpty(data, "spotrate_dey");
				// With a date range, both start and end must be filled; otherwise the single
				// delivery date is required instead.
				if(bill.getBoolean("isdaterange")) {//是否设置延期日期段
					checkEmpty(data, "deydate_start", "deydate_end");
				}else {
					checkEmpty(data, "deliverydate");
				}
				
				//tm_bizrecord
				DynamicObject bizRecord = QueryServiceHelper.queryOne("tm_bizrecord", "id",
						new QFilter("srcbizbill", "=", bill.getPkValue()).toArray());
				// The record found here is the one whose srcbizbill is this bill, and its id links
				// both follow-up checks.
				Object bizRecordId = bizRecord.get("id");
				if (QueryServiceHelper.exists("tm_businessbill",
						new QFilter("bizrecordid", "=", bizRecordId).toArray())) {
					// Defer variants get the extension wording. The maudate variants, the only
					// other operations admitted above, get the early-settlement wording.
					if (BizOperateEnum.defer.getValue().equals(bill.getString("operate"))
							|| BizOperateEnum.defer_n.getValue().equals(bill.getString("operate")) || BizOperateEnum.defer_f.getValue().equals(bill.getString("operate"))) {
						addErrorMessage(data,
								ResManager.loadKDString("该展期后续已发生其他生命周期操作，不允许变更。",
										"BusinessBillAlterOpValidator_0", "tmc-tm-business", new Object[] {}));
					} else {
						addErrorMessage(data, ResManager.loadKDString("该提前后续已发生其他生命周期操作，不允许变更。",
								"BusinessBillAlterOpValidator_1", "tmc-tm-business", new Object[] {}));
					}
				}
				// A provision entry whose plinfo points at the same record means profit and loss
				// was already accrued on it, which also blocks the change.
				if (QueryServiceHelper.exists("tbo_pl_provision",
						new QFilter("entryentity.plinfo.bizrecord", "=", bizRecordId).toArray())) {
					if (BizOperateEnum.defer.getValue().equals(bill.getString("operate"))
							|| BizOperateEnum.defer_n.getValue().equals(bill.getString("operate")) || BizOperateEnum.defer_f.getValue().equals(bill.getString("operate"))) {
						addErrorMessage(data, ResManager.loadKDString("该展期已执行损益计提，不允许变更。",
								"BusinessBillAlterOpValidator_2", "tmc-tm-business", new Object[] {}));
					} else {
						addErrorMessage(data, ResManager.loadKDString("该提前已执行损益计提，不允许变更。",
								"BusinessBillAlterOpValidator_3", "tmc-tm-business", new Object[] {}));
					}
				}
			}
		}
	}

	/**
	 * Adds one error per empty field, naming it by its localized display name, so two empty range
	 * dates give two messages. Returns true only when every listed field is filled.
	 */
	private boolean checkEmpty(ExtendedDataEntity data, String... fields) {
		boolean allFilled = true;
		DynamicObject bill = data.getDataEntity();
		for (String field : fields) {
			Object value = bill.get(field);
			if (EmptyUtil.isEmpty(value)) {
				allFilled = false;
				DynamicObjectType dynamicObjectType = bill.getDynamicObjectType();
				addErrorMessage(data, ResManager.loadKDString("请按要求填写“%s”。", "RateSwapSubmitOpValidator_14",
						"tmc-tm-business", new Object[] { dynamicObjectType.getProperty(field).getDisplayName().getLocaleValue() }));
			}
		}
		return allFilled;
	}
}
