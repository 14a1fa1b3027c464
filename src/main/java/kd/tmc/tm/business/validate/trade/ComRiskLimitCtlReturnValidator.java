/*
 * Blocks revoking or unauditing a trade bill while a combination still references it. A
 * combination references the bill when it has the bill's composeno as its number, lists the bill
 * in its entries, and is past save status. The combtrade_unaudit option variable skips the whole
 * check, and bills with an empty composeno are skipped one by one. Forex option bills are checked
 * against tm_optioncomb first. A match there records an error and suppresses the tm_combtrade
 * check, so each bill gets at most one such message.
 */
package kd.tmc.tm.business.validate.trade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>
 * 保值交易-组合保值交易-组合交易反审核校验器<br>
 * 交易单被非暂存的期权组合或组合交易引用时，不能撤销/反审核
 * </p>
 *
 */
public class ComRiskLimitCtlReturnValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("id");
		selector.add("composeno");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		// 组合保值交易中反审核，不走反审核校验器
		if (getOption().getVariables().containsKey("combtrade_unaudit")) {
			return;
		}
		for (ExtendedDataEntity entity : dataEntities) {
			DynamicObject dataEntity = entity.getDataEntity();
			String composeno = dataEntity.getString("composeno");
			if (EmptyUtil.isEmpty(composeno)) {
				continue;
			}
			boolean skipCheckComb = false;
			// 组合期权查询
			if ("tm_forex_options".equals(entity.getDataEntity().getDataEntityType().getName())) {
				// The three filters are combined with AND. The combination's billno must equal
				// this bill's composeno, one of its entries must hold this bill's primary key, and
				// its status must differ from save, so saved drafts never block.
				QFilter[] opCombfilters = new QFilter[] {
						new QFilter("billno", "=", composeno),
						new QFilter("entrys.tradeno", "=", dataEntity.getPkValue()),
						new QFilter("billstatus", "!=", TcBillStatusEnum.SAVE.getValue())
				};
				DynamicObjectCollection optionComb = QueryServiceHelper.query("tm_optioncomb", "id", opCombfilters);
				if (EmptyUtil.isNoEmpty(optionComb)) {
					addErrorMessage(entity, String.format(ResManager.loadKDString(
							"该交易在期权组合“%s”中被引用，不能撤销/反审核。",
							"ComRiskLimitCtlReturnValidator_0", "tmc-tm-business"), composeno));
					skipCheckComb = true;
				}
			}
			if (!skipCheckComb) {
				// Reached for non-option bills and for option bills with no non-saved option
				// combination. It uses the same three-part match against tm_combtrade, through
				// entryentity.tradebill.
				QFilter[] qfilters = new QFilter[] {new QFilter("billno", "=", composeno),
						new QFilter("entryentity.tradebill", "=", dataEntity.getPkValue()),
						new QFilter("billstatus", "!=", TcBillStatusEnum.SAVE.getValue())};
				if (TmcDataServiceHelper.exists("tm_combtrade", qfilters)) {
					addErrorMessage(entity, String.format(ResManager.loadKDString("该交易在组合交易“%s”中被引用，不能撤销/反审核。",
							"ComRiskLimitCtlReturnValidator_1", "tmc-tm-business"), composeno));
				}
			}
		}
	}

}
