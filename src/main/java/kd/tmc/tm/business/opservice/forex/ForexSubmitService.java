/*
 * Sets the valid buy and sell amounts on forward and swap deals whose status is empty, saved or
 * submitted. Forwards copy amount and sellamount, while swaps copy their far-leg amounts. All
 * submitted entities are then passed to the request-note write-back before commit.
 */
package kd.tmc.tm.business.opservice.forex;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.helper.Forex2ReqNoteWriteBackHelper;

public class ForexSubmitService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		// Adds the amount fields that process reads and writes.
		List<String> sic = super.getSelector();
		sic.add("validbuyamt");
		sic.add("validsellamt");
		sic.add("forwrate");
		sic.add("adjustsettledate");
		sic.add("amount");
		sic.add("sellamount");
		sic.add("buyamount_far");// 远端买入金额
		sic.add("sellamount_far");// 远端卖出金额
		sic.add("protecttype");// 保护类型
		sic.add("reqnoteno");// 远期需求单号
		sic.add("sourcebillid");// 来源单据id
		return sic;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject info : dataEntities) {
			// 只处理远期交易和掉期交易
			if (!("tm_forex_forward".equals(info.getDataEntityType().getName())
					|| "tm_forex_swaps".equals(info.getDataEntityType().getName())))
				continue;
			// 只针对状态为空、暂存或已提交的单据进行操作
			if (!EmptyUtil.isEmpty(info.getString("billstatus")) && !TcBillStatusEnum.SAVE.getValue().equals(info.getString("billstatus"))
					&& !TcBillStatusEnum.SUBMIT.getValue().equals(info.getString("billstatus"))) {
				// 判断单据状态
				continue;
			}
			if ("tm_forex_swaps".equals(info.getDataEntityType().getName())) {
				// Each amount is written only when the entity type defines that property, so a
				// type without it is left alone.
				if (info.getDataEntityType().getProperties().containsKey("validbuyamt")) {
					info.set("validbuyamt", info.get("buyamount_far"));// 远端买入金额
				}
				if (info.getDataEntityType().getProperties().containsKey("validsellamt")) {
					info.set("validsellamt", info.get("sellamount_far"));// 远端卖出金额
				}

			} else {// 外汇远期
				if (info.getDataEntityType().getProperties().containsKey("validbuyamt")) {
					info.set("validbuyamt", info.get("amount"));
				}
				if (info.getDataEntityType().getProperties().containsKey("validsellamt")) {
					info.set("validsellamt", info.get("sellamount"));
				}
			}
		}
	}
	@Override
	public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
		super.beforeCommit(dataEntities);
		// Receives every submitted entity, including the types and statuses that process skipped.
		Forex2ReqNoteWriteBackHelper.writeBack(dataEntities);

	}
}
