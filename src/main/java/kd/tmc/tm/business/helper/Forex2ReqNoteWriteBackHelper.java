/*
 * Pushes forex trade bills back onto their demand notes. Each spot, forward, swap or option trade
 * that carries a demand-note number and a source entry id is matched to the tm_reqnote bill with
 * that number whose product-specific entry holds that id. The update operation then runs once on
 * all matched notes, and a failed operation becomes a business exception.
 */
package kd.tmc.tm.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.service.common.CommonService;
import kd.tmc.tm.common.helper.ReqNoteHelper;

public class Forex2ReqNoteWriteBackHelper {

	public static void writeBack(DynamicObject[] tradeBills) throws KDException {
		List<Object> reqNoteIdList = new ArrayList<>(2);
		for (DynamicObject forexTrade : tradeBills) {
			DynamicObject productType = forexTrade.getDynamicObject("protecttype");
			// 只处理 外汇即期/远期/掉期/期权交易单据
			String productTypeId = productType.getString("id");
			// Any other product type is skipped, so trades of other kinds in the same array are
			// ignored rather than rejected.
			if (!ProductTypeEnum.FOREXSPOT.getId().equals(productTypeId)
				&& !ProductTypeEnum.FOREXFORWARD.getId().equals(productTypeId)
				&& !ProductTypeEnum.FOREXSWAPS.getId().equals(productTypeId)
				&& !ProductTypeEnum.FOREXOPTION.getId().equals(productTypeId)) {
				continue;
			}
			String reqNoteBillNo = forexTrade.getString("reqnoteno");
			long sourceBillId = forexTrade.getLong("sourcebillid");
			// 需求单编号或者需求分录id为空,则不处理
			if (EmptyUtil.isAnyoneEmpty(new Object[] { reqNoteBillNo, sourceBillId })) {
				continue;
			}
			// The entry collection to search differs by product type, so the filter needs both the
			// bill number and an id inside that collection; a note whose entries do not hold
			// sourcebillid is not matched.
			String entryEntityProp = ReqNoteHelper.entryEntityProp(productTypeId);
			String entryIdProp = entryEntityProp + ".id";
			QFilter qFilter = new QFilter("billno", "=", reqNoteBillNo)
				.and(new QFilter(entryIdProp, "=", sourceBillId));
			DynamicObject reqNoteBill = QueryServiceHelper.queryOne("tm_reqnote", "id", new QFilter[] { qFilter });
			if (reqNoteBill != null) {
				// Ids are not de-duplicated, so two trades that point at the same note add it
				// twice.
				reqNoteIdList.add(reqNoteBill.get("id"));
			}
		}
		if (!reqNoteIdList.isEmpty()) {
			// All matches go through one batch call; with no match the operation is not run at
			// all.
			OperationResult result = OperationServiceHelper.executeOperate("update", "tm_reqnote",
				reqNoteIdList.toArray(), OperateOption.create());
			if (!result.isSuccess()) {
				throw new KDBizException(CommonService.getErrorMessageFromOpResult(result));
			}
		}
	}

}
