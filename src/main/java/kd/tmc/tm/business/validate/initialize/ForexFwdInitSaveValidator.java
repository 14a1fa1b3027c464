/*
 * Validates the save of an initialized forex forward deal: per bill it checks header fields, the
 * two-row buy/sell entry, the currency pair against the quote and the delivery date, then the tree
 * of lifecycle rows in operateentity, where a row points to its parent through pid. validate fixes
 * the order: a failed gate step skips the rest of that bill, a parent-to-children map built from
 * row ids feeds the amount and leaf checks, then every lifecycle row runs the date, rate, method
 * and profit/loss checks, and credit usage is checked last when a credit limit is set. Errors are
 * gathered through addErrorMessage so one save reports many problems; only an unmatched pid, a
 * missing financial institution or a parent not found above its child throw KDBizException. The
 * row helpers take the original delivery bounds from the header for root rows and from the parent
 * row for child rows.
 */
package kd.tmc.tm.business.validate.initialize;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.TreeEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;
import kd.tmc.tm.common.helper.CalendarHelper;

/**
 * 初始化保存校验器
 */
public class ForexFwdInitSaveValidator extends AbstractTmcBizOppValidator {

	/**
	 * Key of the lifecycle row's profit/loss currency; added to the selector here, while
	 * validate_plCurrency reads the same key through its own literal, so both must change
	 * together.
	 */
	static final String KEY_OP_PL_CURRENCY = "plcurrency_op";


	@Override
	public List<String> getSelector() {
		// Extends the parent's list of fields to load with every header, buy/sell entry and
		// lifecycle entry field read below; a field read by this validator but left out here may
		// not be present on the bill it receives.
		List<String> fields = super.getSelector();
		fields.add("billno");
		fields.add("billstatus");
		fields.add("org");
		fields.add("creditvariety");
		fields.add("credituse");
		fields.add("initializestatus");
		fields.add("counterparty");
		fields.add("deliveryway"); // 交割方式
		fields.add("isdaterange"); // 是否日期区间
		fields.add("deliverydate"); // 交割日
		fields.add("deliverydate_start"); // 交割开始日
		fields.add("deliverydate_end"); // 交割结束日
		fields.add("dateadjustmethod"); // 日期调整方式
		fields.add("workcalendar");
		fields.add("calendartype");
		fields.add("workingplan");
		fields.add("pricerule");
		fields.add("pair"); // 币对
		fields.add("tradedirect"); // 交易方向
		fields.add("fxquote"); // 外汇报价
		fields.add("fwdexrate"); // 远期汇率
		fields.add("bizdate");
		fields.add("basecurrency");
		fields.add("resamt");
		fields.add("entry_bs"); // 买卖方分录
		fields.add("direct_bs"); // 买卖方向
		fields.add("currency_bs"); // 币种
		fields.add("amount_bs"); // 金额
		fields.add("contractnumber");
		fields.add("isoversea"); // 是否离岸
		fields.add("settlecurrency"); // 结算币种
		fields.add("currency");
		fields.add("amount");
		fields.add("buycurrency"); // 买入币种
		fields.add("sellcurrency"); // 卖出币种
		fields.add("buyamount"); // 买入金额
		fields.add("sellamount"); // 卖出金额
		// seq names a parent row in the child-amount message, pid links a lifecycle row to its
		// parent's id, and no_op is the row number shown when a leaf rule fails.
		fields.add("seq"); // 序号
		fields.add("pid"); // 上级内码
		fields.add("no_op"); // 序号
		fields.add("operate_op"); // 操作
		fields.add("opdate_op"); // 操作日期
		fields.add("exrate_op"); // 成交汇率
		fields.add("deliverydate_op"); // 交割日期
		fields.add("settledate_op"); // 结算日期
		fields.add("amount_op"); // 金额
		fields.add("calcmethod_op"); // 汇率计算方法
		fields.add(KEY_OP_PL_CURRENCY); // 盈亏币种
		fields.add("pl_op"); // 盈亏
		fields.add("localcurrencypl_op"); // 盈亏（本位币）
		fields.add("deliverydate_start_op"); // 交割开始日
		fields.add("deliverydate_end_op"); // 交割结束日
		fields.add("flatexrate_op"); // 原合约汇率
		return fields;
	}

	/**
	 * 校验
	 * @param dataEntities
	 * @throws KDBizException
	 */
	@Override
	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		// Each bill is judged on its own; a failed gate step moves on to the next bill, so later
		// steps never run on data that broke an earlier precondition.
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();

			//校验是否配置外汇交易本位币
			validateExCurrencySet(data);

			// 非空字段校验
			boolean passed = checkEmpty(data, "billno","initializestatus", "org", "basecurrency",
					"bizdate", "counterparty", "deliveryway", "dateadjustmethod",
					"pricerule",
					"pair", "tradedirect", "fxquote", "fwdexrate");
			// checkEmpty reports every missing field in the list before returning false, so the
			// user sees all gaps at once; later steps split fxquote and pair and compare dates,
			// and need these fields present.
			if (!passed) {
				continue;
			}

			//校验结算币种
			validateSettleCurrency(data);

			//校验币对与外汇报价是否一致
			passed = validatePairAndFq(data);
			// Follows the settlement currency check, whose outcome does not gate; a malformed or
			// mismatched quote/pair stops the bill here.
			if (!passed) {
				continue;
			}

			//买卖分录的数据合法性
			passed = checkEntryBs(data);
			// checkEntryBs ensures exactly two complete buy/sell rows; validateAmount and
			// validateCredit read row 0 of entry_bs relying on this.
			if (!passed) {
				continue;
			}

			//校验交割日（月）的合法性
			passed = validateDeliveryDate(data);
			// The header delivery date must be valid before lifecycle rows are checked, because
			// root rows use the header delivery dates as their bounds.
			if (!passed) {
				continue;
			}

			//行ID到行索引、行序号的映射
			Map<Object,Integer> rowId2indexMap=new HashMap<>(8);
			Map<Object,String> rowId2NoMap=new HashMap<>(8);
			
			// A repeated id would keep only the last index and number put into the maps.
			for(int i=0;i<bill.getDynamicObjectCollection("operateentity").size();i++) {
				Object currentRowId=bill.getDynamicObjectCollection("operateentity").get(i).get("id");
				rowId2indexMap.put(currentRowId, i);
				rowId2NoMap.put(currentRowId, bill.getDynamicObjectCollection("operateentity").get(i).getString("no_op"));
			}

			// Root rows land under a null key; a pid matching no row id throws inside
			// assembleChildrenMap and ends validation of this and all remaining bills.
			LinkedHashMap<DynamicObject,List<DynamicObject>> childrenMap= assembleChildrenMap(bill, rowId2indexMap);

			// 操作金额与持仓金额之和是否等于交易金额
			passed = validateAmount(data, bill);
			if (!passed) {
				continue;
			}

			//校验到期、提前交割、平仓的行不存在子节点数据
			passed = validate(data, rowId2NoMap, childrenMap);
			if (!passed) {
				continue;
			}

			//校验子节点的金额合计不超过交易金额
			for (Map.Entry<DynamicObject, List<DynamicObject>> e : childrenMap.entrySet()) {
				// Each key is a parent row and its value its direct children; the null key holds
				// root rows, which have no parent amount to compare against, so it is skipped.
				DynamicObject parent = e.getKey();
				if(parent==null) {
					continue;
				}
				List<DynamicObject> childList = e.getValue();
				BigDecimal parentAmount = parent.getBigDecimal("amount_op");
				// Example: parent amount_op 500 with children 200 and 350 sums to 550, which
				// exceeds 500 and is reported; a sum of exactly 500 passes. The error does not
				// stop the bill, so the row loop below still runs.
				BigDecimal childAmount = childList.stream()
						.map(child -> child.getBigDecimal("amount_op"))
						.reduce(BigDecimal.ZERO, BigDecimal::add);
				if (childAmount.compareTo(parentAmount) > 0) {
					this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第%s行的子节点金额合计超出交易金额，请检查。", "ForexFwdInitSaveValidator_0", "tmc-tm-business", parent.getString("seq")));
				}
			}

			// 生命周期分录
			int count = bill.getDynamicObjectCollection("operateentity").size();
			// Per-row checks: only validate_operate gates the rest of a row; the other helpers'
			// booleans are ignored, so each runs and adds its own message independently.
			for (int rowIndex = 0; rowIndex < count; rowIndex++) {

				// 生命周期分录非空字段校验
				checkEmpty(data, "amount_op", rowIndex);

				// An early-delivery row on a non-deliverable deal skips all its remaining checks
				// after the error.
				if (!validate_operate(data, rowIndex)) {
					continue;
				}

				// 操作日期
				validate_opDate(data, rowIndex);

				// 交割日
				validate_deliveryDate(data, rowIndex);

				// 交割日区间
				validate_deliveryDateRange(data, rowIndex);

				// The helpers above compare these dates only when present; this step makes a defer
				// or maudate row carry at least a single delivery date or a range start, with the
				// 1-based row number in the message.
				DynamicObject row = bill.getDynamicObjectCollection("operateentity").get(rowIndex);
				Date deliveryDate = row.getDate("deliverydate_op");
				Date deliveryDateStart = row.getDate("deliverydate_start_op");
				if(deliveryDate == null && deliveryDateStart == null && (BizOperateEnum.defer.getValue().equals(row.get("operate_op")) || BizOperateEnum.maudate.getValue().equals(row.get("operate_op")))) {
					this.addErrorMessage(data, ResManager.loadKDString("请按要求填写生命周期信息第%s行的交割日或交割日区间。", "ForexFwdInitSaveValidator_1", "tmc-tm-business", rowIndex + 1));
				}

				// 成交汇率
				validate_exRate(data, rowIndex);

				// 原合约汇率
				validate_flatExRate(data, rowIndex);

				// 结算日期
				validate_settleDate(data, rowIndex);

				// 计算方法
				validate_calcMethod(data, rowIndex);
				
				//盈亏币种
				validate_plCurrency(data, rowIndex);
			}

			//处理授信
			if (bill.get("credituse") != null) {
				// Runs only when a credit limit is chosen; its result is not used here, and any
				// KDBizException it throws escapes the whole validate loop.
				this.validateCredit(data);
			}
		}
	}

	/**
	 * 校验生命周期操作
	 *
	 * @param data
	 * @return boolean
	 */
	private boolean validate_operate(ExtendedDataEntity data, int rowIndex) {
		DynamicObject bill = data.getDataEntity();
		String deliveryWay = bill.getString("deliveryway");
		DynamicObject row = bill.getDynamicObjectCollection("operateentity").get(rowIndex);
		String operate = row.getString("operate_op");
		// Fails only for an early-delivery row on a non-deliverable deal; every other operation
		// and delivery way passes.
		if(BizOperateEnum.bdelivery.getValue().equals(operate) && DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
			this.addErrorMessage(data, ResManager.loadKDString("交割方式为无本金交割时，不能进行“提前交割”生命周期操作。", "ForexFwdInitOpEntityEdit_13", "tmc-tm-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * 校验授信
	 *
	 * @param data the data
	 * @return boolean
	 */
	private boolean validateCredit(ExtendedDataEntity data) {
		DynamicObject bill = data.getDataEntity();
		//查询是否存在占用记录
		DynamicObject creditUse = null;
		// Only a bill with a primary key can already hold a usage record against the same credit
		// limit; when found its creditRatio is reused, otherwise Constants.ONE_HUNDRED is passed.
		if (EmptyUtil.isNoEmpty(bill.getPkValue())) {
			creditUse = QueryServiceHelper.queryOne("cfm_credituse", "creditRatio", new QFilter("sourceBillId", "=", bill.getPkValue()).and("creditLimit", "=", bill.getDynamicObject("credituse").getPkValue()).toArray());
		}
		CreditLimitUseBean useBean = new CreditLimitUseBean();
		useBean.setOrgId(bill.getDynamicObject("org").getLong("id"));
		DynamicObject counterparty = bill.getDynamicObject("counterparty");
		// The counterparty's party must resolve to a bd_finorginfo record; a miss throws instead
		// of adding a message, so no further bills are validated.
		QFilter qFilter = new QFilter("id", "=", counterparty.getDynamicObject("party").getPkValue());
		DynamicObject finOrg = TmcDataServiceHelper.loadSingle("bd_finorginfo", "id", new QFilter[]{qFilter});
		if (finOrg == null) {
			throw new KDBizException(ResManager.loadKDString("交易对手对应的合作金融机构不存在，请检查。", "ForexFwdInitCreditPlugin_3",
					"tmc-tm-formplugin"));
		}
		useBean.setFinOrgId(finOrg.getLong("id"));
		useBean.setCurrencyId(bill.getDynamicObject("currency").getLong("id"));
		useBean.setCreditTypeId(bill.getDynamicObject("creditvariety").getLong("id"));
		// The first buy/sell row's amount serves as both maximum and business amount for the usage
		// check.
		BigDecimal amount = bill.getDynamicObjectCollection("entry_bs").get(0).getBigDecimal("amount_bs");
		useBean.setMaxAmt(amount);
		useBean.setCreditRatio(creditUse!=null?creditUse.getBigDecimal("creditRatio"):Constants.ONE_HUNDRED);
		useBean.setBizAmt(amount);
		DynamicObject creditLimit = bill.getDynamicObject("credituse");
		useBean.setCreditLimitId(creditLimit.getLong("id"));

		// Bank categories are compared only when the credit limit names a bank; since
		// getBankCateIdByFinOrgId returns 0L for an institution without a category, two such
		// institutions compare equal and pass.
		Object useBankCateId = getBankCateIdByFinOrgId(finOrg.getLong("id"));
		if (creditLimit.getDynamicObject("bank") != null) {
			Object creditLimitBankCateId = getBankCateIdByFinOrgId((Long) creditLimit.getDynamicObject("bank").getPkValue());
			if (!useBankCateId.equals(creditLimitBankCateId)) {
				addErrorMessage(data, ResManager.loadKDString("债权人和授信机构对应的银行类别不匹配。", "ForexFwdInitSaveValidator_30", "tmc-tm-business"));
				return false;
			}
		}

		// 校验信用额度
		CreditLimitF7ResBean creditLimitF7ResBean = CreditLimitServiceHelper.validataCreditLimitAmt(useBean);
		if (creditLimitF7ResBean != null && !creditLimitF7ResBean.getSuccess()) {
			this.addErrorMessage(data, creditLimitF7ResBean.getMsg());
			return false;
		}
		return true;
	}

	/**
	 * 根据授信机构获取银行类别id
	 *
	 * @param finOrgId the fin org ID
	 * @return bank cate id
	 */
	private Object getBankCateIdByFinOrgId(Long finOrgId) {
		// Returns the given id itself when no bd_finorginfo row is found and 0L when the row has
		// no bank_cate; callers compare the returned objects with equals.
		DynamicObject finOrg = TmcDataServiceHelper.loadSingle("bd_finorginfo", "id,bank_cate", new QFilter[]{new QFilter("id", "=", finOrgId)});
		if (EmptyUtil.isEmpty(finOrg)) {
			return finOrgId;
		}
		DynamicObject bankCate = finOrg.getDynamicObject("bank_cate");
		return bankCate != null ? bankCate.getPkValue() : 0L;
	}

	/**
	 * 校验本位币
	 *
	 * @param data
	 */
	private void validateExCurrencySet(ExtendedDataEntity data) {
		DynamicObject bill = data.getDataEntity();
		DynamicObject org = bill.getDynamicObject("org");
		// 校验本位币的维护情况
		if (org != null) {
			QFilter qFilter = new QFilter("org", "=", org.getPkValue()).and("enable", "=", true);
			if(!QueryServiceHelper.exists("tbd_excurrency", new QFilter[]{qFilter})){
				this.addErrorMessage(data, ResManager.loadKDString("请先配置该交易主体的外汇交易本位币。", "ForexFwdInitSaveValidator_6", "tmc-tm-business"));
			}
		}
	}

	/**
	 * 校验生命周期分录的操作日期的合法性
	 *
	 * @return boolean
	 */
	private boolean validate_opDate(ExtendedDataEntity data, int rowIndex) {
		// 非空校验
		String key = "opdate_op";
		// An empty operation date is reported and ends the check, since every comparison below
		// dereferences it.
		if(!checkEmpty(data, key, rowIndex)) {
			return false;
		}
		// 大于等于起息日（交割日）且小于等于交割日（交割日期止）
		DynamicObject bill = data.getDataEntity();
		DynamicObject row = bill.getDynamicObjectCollection("operateentity").get(rowIndex);
		Date date = row.getDate(key);
		Date start;
		Date deliveryDate;
		// A row with an empty pid is a root row bounded by the header: bizdate up to the delivery
		// date, or the range end when isdaterange is set. A child row is bounded by its parent's
		// operation date and the parent's range end, falling back to the parent's delivery date.
		if (EmptyUtil.isEmpty(bill.getDynamicObjectCollection("operateentity").get(rowIndex).getLong("pid"))) {
			// 取起息日
			start = bill.getDate("bizdate");
			// 取交割日（交割日期止）
			if (bill.getBoolean("isdaterange")) {
				deliveryDate = bill.getDate("deliverydate_end");
			} else {
				deliveryDate = bill.getDate("deliverydate");
			}
		} else {
			DynamicObject parentRow = getParentRow(bill, rowIndex);
			//取上级生命周期交易日
			start = parentRow.getDate("opdate_op");
			//取上级生命周期交割日（交割日期止）
			deliveryDate = EmptyUtil.isNoEmpty(parentRow.getDate("deliverydate_end_op")) ? parentRow.getDate("deliverydate_end_op") :  parentRow.getDate("deliverydate_op");
		}

		// Early delivery uses a half-open window from start up to, but not including, the original
		// delivery date or range start: with start day 10 and original start day 20, day 19 passes
		// and day 20 fails. maudate uses the same half-open rule against the deliveryDate chosen
		// above.
		if (BizOperateEnum.bdelivery.getValue().equals(row.get("operate_op"))) {
			// 提前交割
			Date deliveryDateOrStartDeliveryDate = getDeliveryDateOrStartDeliveryDate(bill,rowIndex);
			return largeEqualsAndLessThan(data, rowIndex, bill, key, date, start, deliveryDateOrStartDeliveryDate);
		} else if (BizOperateEnum.maudate.getValue().equals(row.get("operate_op"))) {
			// 提前
			return largeEqualsAndLessThan(data, rowIndex, bill, key, date, start, deliveryDate);
		}

		// Every other operation uses a closed window, so a date equal to either bound passes; with
		// one bound missing only the other is checked, and with neither the date is accepted.
		if (start != null && deliveryDate != null) {
			// 大于等于起息日（交割日）且小于等于交割日（交割日期止）
			if (date.compareTo(start) < 0 || date.compareTo(deliveryDate) > 0) {
				// The message carries the 1-based row number, the field's display name taken from
				// the lifecycle entry's item type, and both bounds formatted yyyy-MM-dd.
				this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第“%1$s”行：“%2$s”需大于或等于“%3$s”且小于或等于“%4$s”。", "ForexFwdInitSaveValidator_7", "tmc-tm-business",
						rowIndex + 1, ((TreeEntryProp) bill.getDataEntityType().getProperties().get("operateentity")).getDynamicCollectionItemPropertyType().getProperty(key).getDisplayName().getLocaleValue(), DateUtils.formatString(start, "yyyy-MM-dd"),  DateUtils.formatString(deliveryDate, "yyyy-MM-dd")));
				return false;
			}
		} else if (start != null) {
			// 大于等于起息日
			if (date.compareTo(start) < 0) {
				this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第“%1$s”行：“%2$s”应大于或等于“%3$s”。", "ForexFwdInitSaveValidator_8", "tmc-tm-business",
						rowIndex + 1, ((TreeEntryProp) bill.getDataEntityType().getProperties().get("operateentity")).getDynamicCollectionItemPropertyType().getProperty(key).getDisplayName().getLocaleValue(), DateUtils.formatString(start, "yyyy-MM-dd")));
				return false;
			}
		} else if (deliveryDate != null) {
			// 小于等于交割日
			if (date.compareTo(deliveryDate) > 0) {
				this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第“%1$s”行：“%2$s”需小于或等于“%3$s”。", "ForexFwdInitSaveValidator_9", "tmc-tm-business",
						rowIndex + 1, ((TreeEntryProp) bill.getDataEntityType().getProperties().get("operateentity")).getDynamicCollectionItemPropertyType().getProperty(key).getDisplayName().getLocaleValue(), DateUtils.formatString(deliveryDate, "yyyy-MM-dd")));
				return false;
			}
		}
		return true;
	}

	/**
	 * 校验生命周期分录的交割日的合法性
	 *
	 * @return boolean
	 */
	private boolean validate_deliveryDate(ExtendedDataEntity data, int rowIndex) {

		DynamicObject bill = data.getDataEntity();
		String key = "deliverydate_op";
		DynamicObject row = bill.getDynamicObjectCollection("operateentity").get(rowIndex);
		Date date = row.getDate(key);
		// Close-out rows have no delivery date rule and pass at once, skipping every check below.
		if(BizOperateEnum.flat.getValue().equals(row.get("operate_op"))) {
			return true;
		}

		//交割日>=操作日期
		Date opDate = row.getDate("opdate_op");
		// A filled delivery date may never precede the operation date, whatever the operation.
		if (date != null && opDate != null) {
			if (date.compareTo(opDate) < 0) {
				this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第“%1$s”行：“%2$s”应大于或等于“%3$s”。", "ForexFwdInitSaveValidator_8", "tmc-tm-business",
						rowIndex + 1, ((TreeEntryProp) bill.getDataEntityType().getProperties().get("operateentity")).getDynamicCollectionItemPropertyType().getProperty(key).getDisplayName().getLocaleValue(), DateUtils.formatString(opDate, "yyyy-MM-dd")));
				return false;
			}
		}

		// Expiry requires the date, and it may not fall before the original delivery date or range
		// start (header for root rows, parent for child rows).
		if(BizOperateEnum.expiredey.getValue().equals(row.get("operate_op"))) {
			// 非空校验
			if(!checkEmpty(data, key, rowIndex)) {
				return false;
			}

			Date deliveryDateOrStartDeliveryDate = getDeliveryDateOrStartDeliveryDate(bill,rowIndex);

			// 交割日需大于或等于原交割日（交割日期起）
			if(date != null && deliveryDateOrStartDeliveryDate != null) {
				if(date.compareTo(deliveryDateOrStartDeliveryDate) < 0) {
					this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第“%1$s”行：“%2$s”应大于或等于“%3$s”。", "ForexFwdInitSaveValidator_8", "tmc-tm-business",
							rowIndex + 1, ((TreeEntryProp) bill.getDataEntityType().getProperties().get("operateentity")).getDynamicCollectionItemPropertyType().getProperty(key).getDisplayName().getLocaleValue(), DateUtils.formatString(deliveryDateOrStartDeliveryDate, "yyyy-MM-dd")));
					return false;
				}
			}
		}

		// Early delivery requires the date within [operation date, original start), reusing the
		// half-open rule of largeEqualsAndLessThan.
		if (BizOperateEnum.bdelivery.getValue().equals(row.get("operate_op"))) {
			// 提前交割时，交割日需大于或等于操作日期且小于原交割日（交割日期起）
			// 非空校验
			if (!checkEmpty(data, key, rowIndex)) {
				return false;
			}
			Date deliveryDateOrStartDeliveryDate = getDeliveryDateOrStartDeliveryDate(bill, rowIndex);
			if (!largeEqualsAndLessThan(data, rowIndex, bill, key, date, opDate,  deliveryDateOrStartDeliveryDate)) {
				return false;
			}
		}

		// Defer must move strictly past the original start: with original start day 20, day 20
		// fails and day 21 passes. An empty date is left to the check in validate.
		if (date != null && BizOperateEnum.defer.getValue().equals(row.get("operate_op"))) {
			// 展期时，交割日需大于原交割日（交割日期起）
			Date deliveryDateOrStartDeliveryDate = getDeliveryDateOrStartDeliveryDate(bill, rowIndex);
			if (deliveryDateOrStartDeliveryDate != null && date.compareTo(deliveryDateOrStartDeliveryDate) <= 0) {
				this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第“%1$s”行：“%2$s”应大于“%3$s”。", "ForexFwdInitSaveValidator_12", "tmc-tm-business",
						rowIndex + 1, ((TreeEntryProp) bill.getDataEntityType().getProperties().get("operateentity")).getDynamicCollectionItemPropertyType().getProperty(key).getDisplayName().getLocaleValue(), DateUtils.formatString(deliveryDateOrStartDeliveryDate, "yyyy-MM-dd")));
				return false;
			}
		}

		// maudate must land strictly before the original end (range end or delivery date); an
		// equal date fails.
		if(date != null && BizOperateEnum.maudate.getValue().equals(row.get("operate_op"))) {
			// 提前时：交割日需小于原交割日（交割日期止）
			Date deliveryDateOrEndDeliveryDate = getDeliveryDateOrEndDeliveryDate(bill, rowIndex);
			if(deliveryDateOrEndDeliveryDate != null && date.compareTo(deliveryDateOrEndDeliveryDate) >= 0) {
				this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第“%1$s”行：“%2$s”应小于“%3$s”。", "ForexFwdInitSaveValidator_11", "tmc-tm-business",
						rowIndex + 1, ((TreeEntryProp) bill.getDataEntityType().getProperties().get("operateentity")).getDynamicCollectionItemPropertyType().getProperty(key).getDisplayName().getLocaleValue(), DateUtils.formatString(deliveryDateOrEndDeliveryDate, "yyyy-MM-dd")));
				return false;
			}
		}
		return true;
	}

	/**
	 * 校验生命周期分录的交割日区间的合法性
	 *
	 * @return boolean
	 */
	private boolean validate_deliveryDateRange(ExtendedDataEntity data, int rowIndex) {

		// Checks only the range start of a lifecycle row; the range end is not read here.
		DynamicObject bill = data.getDataEntity();
		String key = "deliverydate_start_op";
		DynamicObject row = bill.getDynamicObjectCollection("operateentity").get(rowIndex);
		Date date = row.getDate(key);

		// 到期、提前交割、平仓时，不校验交割日期区间
		if(BizOperateEnum.expiredey.getValue().equals(row.get("operate_op"))
				|| BizOperateEnum.bdelivery.getValue().equals(row.get("operate_op"))
				|| BizOperateEnum.flat.getValue().equals(row.get("operate_op"))) {
			return true;
		}

		// Expiry, early delivery and close-out returned above; for the remaining operations a row
		// may hold a single delivery date or a range start, never both.
		Date deliveryDate = row.getDate("deliverydate_op");

		if(deliveryDate != null && date != null) {
			this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第“%1$d”行：不能同时录入交割日和交割日区间。","ForexFwdInitSaveValidator_28","tmc-tm-business", rowIndex + 1));
			return false;
		}

		// No range start leaves nothing more to check; the single delivery date is covered by
		// validate_deliveryDate.
		if(date == null) {
			return true;
		}

		//交割日区间>=操作日期
		Date opDate = row.getDate("opdate_op");
		if (date != null && opDate != null) {
			if (date.compareTo(opDate) < 0) {
				this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第“%1$s”行：“%2$s”应大于或等于“%3$s”。", "ForexFwdInitSaveValidator_8", "tmc-tm-business",
						rowIndex + 1, ((TreeEntryProp) bill.getDataEntityType().getProperties().get("operateentity")).getDynamicCollectionItemPropertyType().getProperty(key).getDisplayName().getLocaleValue(), DateUtils.formatString(opDate, "yyyy-MM-dd")));
				return false;
			}
		}

		// Defer ranges must start strictly after the original start and maudate ranges strictly
		// before the original end, mirroring the rules for the single delivery date.
		if (BizOperateEnum.defer.getValue().equals(row.get("operate_op"))) {
			// 展期时，交割日区间开始日大于原交割日（交割日期起）
			Date deliveryDateOrStartDeliveryDate = getDeliveryDateOrStartDeliveryDate(bill, rowIndex);
			if (deliveryDateOrStartDeliveryDate != null && date.compareTo(deliveryDateOrStartDeliveryDate) <= 0) {
				this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第“%1$s”行：“%2$s”应大于“%3$s”。", "ForexFwdInitSaveValidator_12", "tmc-tm-business",
						rowIndex + 1, ((TreeEntryProp) bill.getDataEntityType().getProperties().get("operateentity")).getDynamicCollectionItemPropertyType().getProperty(key).getDisplayName().getLocaleValue(), DateUtils.formatString(deliveryDateOrStartDeliveryDate, "yyyy-MM-dd")));
				return false;
			}
		} else if(BizOperateEnum.maudate.getValue().equals(row.get("operate_op"))) {
			// 提前时：交割日区间开始日需小于原交割日（交割日期止）
			Date deliveryDateOrEndDeliveryDate = getDeliveryDateOrEndDeliveryDate(bill, rowIndex);
			if(deliveryDateOrEndDeliveryDate != null && date.compareTo(deliveryDateOrEndDeliveryDate) >= 0) {
				this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第“%1$s”行：“%2$s”应小于“%3$s”。", "ForexFwdInitSaveValidator_11", "tmc-tm-business",
						rowIndex + 1, ((TreeEntryProp) bill.getDataEntityType().getProperties().get("operateentity")).getDynamicCollectionItemPropertyType().getProperty(key).getDisplayName().getLocaleValue(), DateUtils.formatString(deliveryDateOrEndDeliveryDate, "yyyy-MM-dd")));
				return false;
			}
		}
		return true;
	}

	/**
	 * 校验生命周期分录的结算日期合法性
	 *
	 * @return boolean
	 */
	private boolean validate_settleDate(ExtendedDataEntity data, int rowIndex) {
		DynamicObject bill = data.getDataEntity();
		String key = "settledate_op";
		DynamicObject row = bill.getDynamicObjectCollection("operateentity").get(rowIndex);
		Date settleDate = row.getDate(key);
		Date opDate = row.getDate("opdate_op");
		// The settlement date is required and bounded only for close-out and for three
		// operation/method pairs; the same pairs make flatexrate_op mandatory in
		// validate_flatExRate.
		String calcMethod = row.getString("calcmethod_op");

		if (BizOperateEnum.flat.getValue().equals(row.get("operate_op"))) {
			// 平仓
			// 非空校验
			if(!checkEmpty(data, key, rowIndex)) {
				return false;
			}
			// 需大于或等于操作日期
			if(opDate != null && settleDate.compareTo(opDate) < 0) {
				this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第“%1$s”行：“%2$s”应大于或等于“%3$s”。", "ForexFwdInitSaveValidator_8", "tmc-tm-business",
						rowIndex + 1, ((TreeEntryProp) bill.getDataEntityType().getProperties().get("operateentity")).getDynamicCollectionItemPropertyType().getProperty(key).getDisplayName().getLocaleValue(), DateUtils.formatString(opDate, "yyyy-MM-dd")));
				return false;
			}
		} else if (
				(BizOperateEnum.bdelivery.getValue().equals(row.get("operate_op")) && ExRateCalMethodEnum.Rate.getValue().equals(calcMethod)) ||
						(BizOperateEnum.defer.getValue().equals(row.get("operate_op")) && ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(calcMethod)) ||
						(BizOperateEnum.maudate.getValue().equals(row.get("operate_op")) && ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(calcMethod)) ) {
			// 提前交割按即期汇率，或展期、提前按汇率加远期点计算时
			// 非空校验
			if(!checkEmpty(data, key, rowIndex)) {
				return false;
			}

			// The upper bound is the original end, range end or delivery date, from the header for
			// root rows and the parent for child rows. Example: operation day 5 and original end
			// day 30 accept any settlement date from day 5 to day 30 inclusive.
			Date deliveryDateOrEndDeliveryDate = getDeliveryDateOrEndDeliveryDate(bill, rowIndex);

			// 需大于或等于操作日期
			if(opDate != null && settleDate.compareTo(opDate) < 0) {
				this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第“%1$s”行：“%2$s”应大于或等于“%3$s”。", "ForexFwdInitSaveValidator_13", "tmc-tm-business",
						rowIndex + 1, ((TreeEntryProp) bill.getDataEntityType().getProperties().get("operateentity")).getDynamicCollectionItemPropertyType().getProperty(key).getDisplayName().getLocaleValue(), DateUtils.formatString(opDate, "yyyy-MM-dd")));
				return false;
			}

			// 需小于或等于原交割日（交割日期止）
			if(deliveryDateOrEndDeliveryDate != null && settleDate.compareTo(deliveryDateOrEndDeliveryDate) > 0) {
				this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第“%1$s”行：“%2$s”需小于或等于“%3$s”。", "ForexFwdInitSaveValidator_9", "tmc-tm-business",
						rowIndex + 1, ((TreeEntryProp) bill.getDataEntityType().getProperties().get("operateentity")).getDynamicCollectionItemPropertyType().getProperty(key).getDisplayName().getLocaleValue(), DateUtils.formatString(deliveryDateOrEndDeliveryDate, "yyyy-MM-dd")));
				return false;
			}
		}
		return true;
	}

	/**
	 * 校验生命周期分录的计算方法合法性
	 *
	 * @return boolean
	 */
	private boolean validate_calcMethod(ExtendedDataEntity data, int rowIndex) {
		DynamicObject bill = data.getDataEntity();
		String key = "calcmethod_op";
		DynamicObject row = bill.getDynamicObjectCollection("operateentity").get(rowIndex);
		String calcMethod = row.getString(key);

		// 平仓、到期不需要校验计算方法
		if(BizOperateEnum.flat.getValue().equals(row.get("operate_op"))
				|| BizOperateEnum.expiredey.getValue().equals(row.get("operate_op"))) {
			return true;
		}

		// 提前交割：计算方法只能选择“原合约汇率-远期点”或“即期汇率”
		if(BizOperateEnum.bdelivery.getValue().equals(row.get("operate_op"))
				&& EmptyUtil.isNoEmpty(calcMethod)) {
			// Each operation accepts two methods when a value is filled; an empty value skips the
			// list and is caught by the required check below.
			if(!ExRateCalMethodEnum.SrcMinusFwdPips.getValue().equals(calcMethod)
					&& !ExRateCalMethodEnum.Rate.getValue().equals(calcMethod)) {
				this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第%s行：当生命周期操作为提前交割时，计算方法只能选择“原合约汇率-远期点”或“即期汇率”。", "ForexFwdInitSaveValidator_14", "tmc-tm-business",
						rowIndex + 1));
				return false;
			}
		} else if(BizOperateEnum.defer.getValue().equals(row.get("operate_op"))
				&& EmptyUtil.isNoEmpty(calcMethod)) {
			// 展期：计算方法只能选择“原合约汇率+掉期点”或“先平仓+再开仓”
			if(!ExRateCalMethodEnum.SrcPlusSwapPips.getValue().equals(calcMethod)
					&& !ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(calcMethod)) {
				this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第%s行：当生命周期操作为展期时计算方法只能选择“原合约汇率+掉期点”或“先平仓+再开仓”。", "ForexFwdInitSaveValidator_15", "tmc-tm-business",
						rowIndex + 1));
				return false;
			}
		} else if(BizOperateEnum.maudate.getValue().equals(row.get("operate_op"))
				&& EmptyUtil.isNoEmpty(calcMethod)) {
			// 提前：计算方法只能选择“原合约汇率-掉期点”或“先平仓+再开仓”
			if(!ExRateCalMethodEnum.SrcMinusSwapPips.getValue().equals(calcMethod)
					&& !ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(calcMethod)) {
				this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第%s行：当生命周期操作为提前时，计算方法只能选择“原合约汇率-掉期点”或“先平仓+再开仓”。", "ForexFwdInitSaveValidator_16", "tmc-tm-business",
						rowIndex + 1));
				return false;
			}
		}

		// Reached by every operation other than close-out and expiry, including ones without a
		// listed pair, so the method is required for all of them.
		if(!checkEmpty(data, key, rowIndex)) {
			return false;
		}

		return true;
	}
	
	/**
	 * 校验生命周期分录的盈亏币种合法性
	 * 
	 * @param data
	 * @return
	 */
	private boolean validate_plCurrency(ExtendedDataEntity data, int rowIndex) {

		DynamicObject bill = data.getDataEntity();
		DynamicObject row = bill.getDynamicObjectCollection("operateentity").get(rowIndex);
		// The two swap-point pairs, defer with SrcPlusSwapPips and maudate with SrcMinusSwapPips,
		// are exempt from every profit/loss check.
		if(BizOperateEnum.defer.getValue().equals(row.get("operate_op")) 
				&& ExRateCalMethodEnum.SrcPlusSwapPips.getValue().equals(row.get("calcmethod_op"))) {
			// 展期时，原合约汇率+掉期点：此场景不需校验
			return true;
		}else if(BizOperateEnum.maudate.getValue().equals(row.get("operate_op"))
				&& ExRateCalMethodEnum.SrcMinusSwapPips.getValue().equals(row.get("calcmethod_op"))) {
			// 提前时，原合约汇率-掉期点：此场景不需校验
			return true;
		}
	
		String key = "plcurrency_op";
		DynamicObject plCurrency = row.getDynamicObject(key);
		BigDecimal pl = row.getBigDecimal("pl_op");
		BigDecimal localCurrencyPl = row.getBigDecimal("localcurrencypl_op");
		// The currency must equal, by id, one of the two buy/sell currencies; the comparison runs
		// only with exactly two buy/sell rows and both currencies set.
		if ( plCurrency != null  && bill.getDynamicObjectCollection("entry_bs").size() == 2 ) {
			// 盈亏币种：买入币种和卖出币种其中的一个
			DynamicObject leftCurrency = bill.getDynamicObjectCollection("entry_bs").get(0).getDynamicObject("currency_bs");
			DynamicObject rightCurrency = bill.getDynamicObjectCollection("entry_bs").get(1).getDynamicObject("currency_bs");
			if(leftCurrency != null && rightCurrency != null 
					&& !(plCurrency.getLong("id") == leftCurrency.getLong("id")
							|| plCurrency.getLong("id") == rightCurrency.getLong("id") )) {
				this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第%s行：损益币种需为买入币种和卖出币种其中的一个。", "ForexFwdInitSaveValidator_17", "tmc-tm-business",
						rowIndex + 1));
				return false;
			}
		}
	
		// 盈亏、盈亏（本位币）、盈亏币种：填写盈亏后，需要同时录入盈亏币种和盈亏（本位币）
		if(EmptyUtil.isNoEmpty(pl) && EmptyUtil.isEmpty(localCurrencyPl)) {
			this.addErrorMessage(data, ResManager.loadKDString("请按要求填写生命周期信息第“%1$s”行的“%2$s”。", "ForexFwdInitSaveValidator_18", "tmc-tm-business",
					rowIndex + 1, ((TreeEntryProp) bill.getDynamicObjectType().getProperty("operateentity")).getDynamicCollectionItemPropertyType().getProperty("localcurrencypl_op").getDisplayName().getLocaleValue()));
			return false;
		}
		if(EmptyUtil.isEmpty(pl) && EmptyUtil.isNoEmpty(localCurrencyPl)) {
			this.addErrorMessage(data, ResManager.loadKDString("请按要求填写生命周期信息第“%1$s”行的“%2$s”。", "ForexFwdInitSaveValidator_18", "tmc-tm-business",
					rowIndex + 1, ((TreeEntryProp) bill.getDynamicObjectType().getProperty("operateentity")).getDynamicCollectionItemPropertyType().getProperty("pl_op").getDisplayName().getLocaleValue()));
			return false;
		}
		if(EmptyUtil.isNoEmpty(pl) && EmptyUtil.isNoEmpty(localCurrencyPl) && EmptyUtil.isEmpty(plCurrency)) {
			this.addErrorMessage(data, ResManager.loadKDString("请按要求填写生命周期信息第“%1$s”行的“%2$s”。", "ForexFwdInitSaveValidator_18", "tmc-tm-business",
					rowIndex + 1, ((TreeEntryProp) bill.getDynamicObjectType().getProperty("operateentity")).getDynamicCollectionItemPropertyType().getProperty(key).getDisplayName().getLocaleValue()));
			return false;
		}
		return true;
			
	}

	/**
	 * 校验生命周期分录的成交汇率合法性
	 *
	 * @return boolean
	 */
	private boolean validate_exRate(ExtendedDataEntity data, int rowIndex) {
		DynamicObject bill = data.getDataEntity();
		DynamicObject row = bill.getDynamicObjectCollection("operateentity").get(rowIndex);

		// 成交汇率：展期、提前、提前交割时，成交汇率必填，其余生命周期操作下无需填写。
		if (BizOperateEnum.defer.getValue().equals(row.get("operate_op"))
				|| BizOperateEnum.maudate.getValue().equals(row.get("operate_op"))
				|| BizOperateEnum.bdelivery.getValue().equals(row.get("operate_op"))) {
			// 非空校验
			String key = "exrate_op";
			// The deal rate is required for defer, maudate and early delivery only; other
			// operations pass without a value.
			if (!checkEmpty(data, key, rowIndex)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 校验生命周期分录的原合约汇率合法性
	 *
	 * @return boolean
	 */
	private boolean validate_flatExRate(ExtendedDataEntity data, int rowIndex) {
		DynamicObject bill = data.getDataEntity();
		DynamicObject row = bill.getDynamicObjectCollection("operateentity").get(rowIndex);
		// The original contract rate is required under exactly the operation/method pairs that
		// make the settlement date required, plus close-out.
		String calcMethod = row.getString("calcmethod_op");

		// 原合约汇率：平仓或满足以下任一条件时，原合约汇率必填，其余生命周期操作下无需填写。
		// 1、提前交割且汇率计算方式为即期汇率
		// 2、展期且汇率计算方式为 RatePlusFwdPips
		// 3、提前且汇率计算方式为 RatePlusFwdPips
		if (BizOperateEnum.flat.getValue().equals(row.get("operate_op"))
				|| (BizOperateEnum.bdelivery.getValue().equals(row.get("operate_op")) && ExRateCalMethodEnum.Rate.getValue().equals(calcMethod))
				|| (BizOperateEnum.defer.getValue().equals(row.get("operate_op")) && ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(calcMethod))
				|| (BizOperateEnum.maudate.getValue().equals(row.get("operate_op")) && ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(calcMethod))) {
			// 非空校验
			String key = "flatexrate_op";
			if (!checkEmpty(data, key, rowIndex)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 大于等于开始时间，小于结束时间
	 *
	 * @return boolean
	 */
	private boolean largeEqualsAndLessThan(ExtendedDataEntity data, int rowIndex, DynamicObject bill, String key, Date date, Date start, Date end) {
		// Lower bound inclusive, upper bound exclusive; a missing bound is skipped and with both
		// missing the date passes. date is compared directly, so callers check it for emptiness
		// first.
		if (start != null && end != null) {
			// 大于等于开始时间，小于结束时间
			if (date.compareTo(start) < 0 || date.compareTo(end) >= 0) {
				this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第“%1$s”行：“%2$s”应大于或等于“%3$s”且小于“%4$s”。", "ForexFwdInitSaveValidator_10", "tmc-tm-business",
						rowIndex + 1, ((TreeEntryProp) bill.getDataEntityType().getProperties().get("operateentity")).getDynamicCollectionItemPropertyType().getProperty(key).getDisplayName().getLocaleValue(),
						DateUtils.formatString(start, "yyyy-MM-dd"), DateUtils.formatString(end, "yyyy-MM-dd")));
				return false;
			}
		} else if (start != null) {
			// 大于等于开始时间
			if (date.compareTo(start) < 0) {
				this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第“%1$s”行：“%2$s”应大于或等于“%3$s”。", "ForexFwdInitSaveValidator_8", "tmc-tm-business",
						rowIndex + 1, ((TreeEntryProp) bill.getDataEntityType().getProperties().get("operateentity")).getDynamicCollectionItemPropertyType().getProperty(key).getDisplayName().getLocaleValue(), DateUtils.formatString(start, "yyyy-MM-dd")));
				return false;
			}
		} else if (end != null) {
			// 小于结束时间
			if (date.compareTo(end) >= 0) {
				this.addErrorMessage(data, ResManager.loadKDString("生命周期信息第“%1$s”行：“%2$s”应小于“%3$s”。", "ForexFwdInitSaveValidator_11", "tmc-tm-business",
						rowIndex + 1, ((TreeEntryProp) bill.getDataEntityType().getProperties().get("operateentity")).getDynamicCollectionItemPropertyType().getProperty(key).getDisplayName().getLocaleValue(), DateUtils.formatString(end, "yyyy-MM-dd")));
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取上级生命周期分录
	 *
	 * @return DynamicObject
	 */
	private DynamicObject getParentRow(DynamicObject bill, int rowIndex) {
		// Searches only rows above rowIndex, nearest first, so a parent must come earlier in the
		// entry than its child; when none matches the row's pid a KDBizException names the index.
		long pid = bill.getDynamicObjectCollection("operateentity").get(rowIndex).getLong("pid");
		for (int i = rowIndex - 1; i >= 0; i--) {
			DynamicObject row = bill.getDynamicObjectCollection("operateentity").get(i);
			if (pid == row.getLong("id")) {
				return row;
			}
		}
		throw new KDBizException("getParentRow " + rowIndex);
	}


	/**
	 * 校验结算币种
	 */
	private void validateSettleCurrency(ExtendedDataEntity data) {
		DynamicObject bill = data.getDataEntity();
		String deliveryWay = bill.getString("deliveryway");
		//非空校验
		if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay) && checkEmpty(data, "settlecurrency")) {
			DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
			DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry_bs");
			// Without two rows that hold a currency there is nothing to compare; checkEntryBs reports it.
			if (rows.size() != 2 || EmptyUtil.isAnyoneEmpty(rows.get(0).get("currency_bs"), rows.get(1).get("currency_bs"))) {
				return;
			}
			DynamicObject row1 = rows.get(0);
			DynamicObject row2 = rows.get(1);
			//校验 是否买方/卖方币种
			if (!row1.getDynamicObject("currency_bs").getString("number").equals(settleCurrency.getString("number")) &&
					!row2.getDynamicObject("currency_bs").getString("number").equals(settleCurrency.getString("number"))) {
				this.addErrorMessage(data, ResManager.loadKDString("结算币种必须为买入币种或卖出币种，请检查。", "ForexFwdInitSaveValidator_19", "tmc-tm-business"));
				return;
			}
		}
	}

	/**
	 * 校验交割日的合法性
	 *
	 * @return boolean
	 */
	private boolean validateDeliveryDate(ExtendedDataEntity data) {
		DynamicObject bill = data.getDataEntity();
		// 起息日（日期格式yyyy-MM-dd）
		Date date = bill.getDate("bizdate");

		//根据交易日期进行顺延
		DynamicObjectCollection workCalendar = CalendarHelper.get(bill);
		String dateAdjustMethod = bill.getString("dateadjustmethod");
		// An empty dateadjustmethod falls back to AdjustMethodEnum.forward; a value naming no enum
		// constant makes valueOf throw IllegalArgumentException.
		AdjustMethodEnum adjustMethodEnum = EmptyUtil.isNoEmpty(dateAdjustMethod) ? AdjustMethodEnum.valueOf(dateAdjustMethod) : AdjustMethodEnum.forward;
		date = TradeBusinessHelper.callDelayAdjustSettleDate(workCalendar, date, 2, adjustMethodEnum);
		date = TcDateUtils.getNextDay(date, 1);

		// 交割日
		Date deliveryDate = bill.getDate("deliverydate");

		Date startDeliveryDate = bill.getDate("deliverydate_start");

		// With isdaterange the range start is required and the single date must be empty; without
		// it the reverse. Only the range start or single date is compared to the derived lower
		// bound, inclusive; the range end is not checked here.
		if (bill.getBoolean("isdaterange")) {
			// 非空字段校验
			if (!checkEmpty(data, "deliverydate_start")) {
				return false;
			}
			// 交割日或交割日区间只能录入一个
			if (deliveryDate != null) {
				this.addErrorMessage(data, ResManager.loadKDString("交割日和交割日区间仅能录入一个。", "ForexFwdInitSaveValidator_20", "tmc-tm-business"));
				return false;
			}

			// 大于等于起息日（交割日）
			if (startDeliveryDate.compareTo(date) < 0) {
				this.addErrorMessage(data, ResManager.loadKDString("“%1$s”应大于或等于“%2$s”。", "ForexFwdInitSaveValidator_21", "tmc-tm-business",
						bill.getDataEntityType().getProperties().get("deliverydate_start").getDisplayName().getLocaleValue(), DateUtils.formatString(date, "yyyy-MM-dd")));
				return false;
			}
		} else {
			// 非空字段校验
			if (!checkEmpty(data, "deliverydate")) {
				return false;
			}
			// 交割日或交割日区间只能录入一个
			if (startDeliveryDate != null) {
				this.addErrorMessage(data, ResManager.loadKDString("交割日和交割日区间仅能录入一个。", "ForexFwdInitSaveValidator_20", "tmc-tm-business"));
				return false;
			}

			// 大于等于起息日（交割日）
			if (deliveryDate.compareTo(date) < 0) {
				this.addErrorMessage(data, ResManager.loadKDString("“%1$s”应大于或等于“%2$s”。", "ForexFwdInitSaveValidator_21", "tmc-tm-business",
						bill.getDataEntityType().getProperties().get("deliverydate").getDisplayName().getLocaleValue(), DateUtils.formatString(date, "yyyy-MM-dd")));
				return false;
			}
		}
		return true;
	}

	/**
	 * 校验币对与外汇报价是否一致
	 *
	 * @return boolean
	 */
	private boolean validatePairAndFq(ExtendedDataEntity data) {
		boolean valid = true;
		DynamicObject bill = data.getDataEntity();

		String fxQuote = bill.getString("fxquote");
		// 外汇报价
		String[] fxQuoteParts = fxQuote.split("/");
		if (fxQuoteParts.length != 2) {
			this.addErrorMessage(data, ResManager.loadKDString("“%s”有误，请检查。", "ForexFwdInitSaveValidator_22", "tmc-tm-business",
					bill.getDataEntityType().getProperties().get("fxquote").getDisplayName().getLocaleValue()));
			valid = false;
		}

		String pair = bill.getString("pair");
		// 币对
		String[] pairParts = pair.split("/");
		if (pairParts.length != 2) {
			this.addErrorMessage(data, ResManager.loadKDString("“%s”有误，请检查。", "ForexFwdInitSaveValidator_22", "tmc-tm-business",
					bill.getDataEntityType().getProperties().get("pair").getDisplayName().getLocaleValue()));
			valid = false;
		}

		// The codes match in the same order or swapped: quote X/Y passes with pair X/Y or Y/X,
		// while quote X/Z with pair X/Y fails.
		if (valid) {
			if (!(fxQuoteParts[0].equals(pairParts[0]) && fxQuoteParts[1].equals(pairParts[1]))
					&& !(fxQuoteParts[0].equals(pairParts[1]) && fxQuoteParts[1].equals(pairParts[0]))) {
				this.addErrorMessage(data, ResManager.loadKDString("外汇报价与货币对无法匹配，请检查。", "ForexFwdInitSaveValidator_23", "tmc-tm-business"));
				return false;
			}
		}
		return valid;
	}

	/**
	 * 获取交割日（交割日期止）
	 *
	 * @return  Date
	 */
	private Date getDeliveryDateOrEndDeliveryDate(DynamicObject bill, int i) {
		DynamicObject row = bill.getDynamicObjectCollection("operateentity").get(i);
		// Root rows take the header range end when isdaterange is set, else the header delivery
		// date; child rows take the parent's range end when filled, else the parent's delivery
		// date. Serves as the upper bound for maudate and settlement checks.
		if (EmptyUtil.isEmpty(row.get("pid"))) {
			if (bill.getBoolean("isdaterange")) {
				// 交割日期止
				return bill.getDate("deliverydate_end");
			}
			// 交割日
			return bill.getDate("deliverydate");
		} else {
			DynamicObject parentRow =  getParentRow(bill, i);
			if(EmptyUtil.isNoEmpty(parentRow.getDate("deliverydate_end_op"))) {
				// 生命周期分录-交割日期止
				return parentRow.getDate("deliverydate_end_op");
			}
			// 生命周期分录-交割日
			return parentRow.getDate("deliverydate_op");
		}
	}

	/**
	 * 获取交割日（交割日期起）
	 *
	 * @return  Date
	 */
	private Date getDeliveryDateOrStartDeliveryDate(DynamicObject bill, int i) {
		DynamicObject row = bill.getDynamicObjectCollection("operateentity").get(i);
		// Same resolution as getDeliveryDateOrEndDeliveryDate but with the range start; it is the
		// lower reference for expiry and defer and the exclusive upper bound for early delivery.
		if (EmptyUtil.isEmpty(row.get("pid"))) {
			if (bill.getBoolean("isdaterange")) {
				// 交割日期起
				return bill.getDate("deliverydate_start");
			}
			// 交割日
			return bill.getDate("deliverydate");
		} else {
			DynamicObject parentRow =  getParentRow(bill, i);
			if(EmptyUtil.isNoEmpty(parentRow.getDate("deliverydate_start_op"))) {
				// 生命周期分录-交割日期起
				return parentRow.getDate("deliverydate_start_op");
			}
			// 生命周期分录-交割日
			return parentRow.getDate("deliverydate_op");
		}
	}

	/**
	 * 买卖分录的数据合法性
	 *
	 * @return boolean
	 */
	private boolean checkEntryBs(ExtendedDataEntity data) {
		DynamicObject bill = data.getDataEntity();
		//数据行数
		if (bill.getDynamicObjectCollection("entry_bs").size() != 2) {
			this.addErrorMessage(data, ResManager.loadKDString("买卖分录数据异常，请检查。", "ForexFwdInitSaveValidator_24", "tmc-tm-business"));
			return false;
		}

		DynamicObject row1 = bill.getDynamicObjectCollection("entry_bs").get(0);
		DynamicObject row2 = bill.getDynamicObjectCollection("entry_bs").get(1);

		//数据非空
		if (EmptyUtil.isAnyoneEmpty(new Object[]{row1.get("direct_bs"), row1.get("currency_bs"), row1.get("amount_bs"), row2.get("direct_bs"), row2.get("currency_bs"), row2.get("amount_bs")})) {
			this.addErrorMessage(data, ResManager.loadKDString("买卖分录数据异常，请检查。", "ForexFwdInitSaveValidator_24", "tmc-tm-business"));
			return false;
		}

		//数据合法性
		if (("buy".equals(bill.get("tradedirect")) && ("sell".equals(row1.get("direct_bs")) || "buy".equals(row2.get("direct_bs")))) ||
				("sell".equals(bill.get("tradedirect")) && ("buy".equals(row1.get("direct_bs")) || "sell".equals(row2.get("direct_bs"))))) {
			this.addErrorMessage(data, ResManager.loadKDString("买卖分录数据异常，请检查。", "ForexFwdInitSaveValidator_24", "tmc-tm-business"));
			return false;
		}

		//校验买入币种 卖方币种组成是否同币对一致
		String pairForward = row1.getDynamicObject("currency_bs").getString("number") + "/" + row2.getDynamicObject("currency_bs").getString("number");
		String pairReverse = row2.getDynamicObject("currency_bs").getString("number") + "/" + row1.getDynamicObject("currency_bs").getString("number");
		if (!pairForward.equals(bill.get("pair")) && !pairReverse.equals(bill.get("pair"))) {
			this.addErrorMessage(data, ResManager.loadKDString("买卖分录数据异常，请检查。", "ForexFwdInitSaveValidator_24", "tmc-tm-business"));
			return false;
		}
		return true;
	}

	/**
	 * 组装上级行与其子行的映射，无上级的行归入 null 键
	 *
	 * @return LinkedHashMap
	 */
	private LinkedHashMap<DynamicObject,List<DynamicObject>> assembleChildrenMap(DynamicObject bill,Map<Object,Integer> rowId2indexMap) {
		// LinkedHashMap keeps parents in the order their first child is met, with the null key
		// collecting root rows.
		LinkedHashMap<DynamicObject,List<DynamicObject>> childrenMap = new LinkedHashMap<>(8);
		for (DynamicObject row : bill.getDynamicObjectCollection("operateentity")) {
			Object pid = row.get("pid");
			if (EmptyUtil.isNoEmpty(pid)) {
				// A pid absent from the id map throws rather than adding a message; the parent may
				// sit anywhere in the entry here, unlike getParentRow, which searches only above.
				if (rowId2indexMap.get(pid) == null) {
					throw new KDBizException(ResManager.loadKDString("上级内码未匹配数据，请检查。", "ForexFwdInitSaveValidator_29",
							"tmc-tm-business"));
				}
				DynamicObject parentRow = bill.getDynamicObjectCollection("operateentity").get(rowId2indexMap.get(pid));
				childrenMap.computeIfAbsent(parentRow, k -> new ArrayList<>(2));
				childrenMap.get(parentRow).add(row);
			} else {
				childrenMap.computeIfAbsent(null, k -> new ArrayList<>(2));
				childrenMap.get(null).add(row);
			}
		}
		return childrenMap;
	}


	/**
	 * 校验到期、提前交割、平仓的行不存在子节点数据
	 *
	 * @return boolean
	 */
	private boolean validate(ExtendedDataEntity data,Map<Object,String> rowId2NoMap, LinkedHashMap<DynamicObject,List<DynamicObject>> childrenMap) {
		// Returns at the first offending parent, so at most one such row is reported per save.
		for (Map.Entry<DynamicObject, List<DynamicObject>> e : childrenMap.entrySet()) {
			DynamicObject row = e.getKey();
			if(row!=null) {
				if(BizOperateEnum.expiredey.getValue().equals(row.get("operate_op")) || 
				   BizOperateEnum.bdelivery.getValue().equals(row.get("operate_op")) || 
				   BizOperateEnum.flat.getValue().equals(row.get("operate_op"))) {
					this.addErrorMessage(data, ResManager.loadKDString("序号为“%s”的行不允许存在子节点，请检查。", "ForexFwdInitSaveValidator_25", "tmc-tm-business", rowId2NoMap.get(row.get("id"))));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 操作金额与持仓金额之和是否等于交易金额
	 *
	 * @return boolean
	 */
	private boolean validateAmount(ExtendedDataEntity data, DynamicObject bill) {
		// Only expiry, early delivery and close-out amounts count as consumed, and resamt is the
		// remaining position; compareTo ignores scale, so 1000 and 1000.00 are equal.
		BigDecimal amount = bill.getDynamicObjectCollection("entry_bs").get(0).getBigDecimal("amount_bs");
		BigDecimal resAmt = bill.getBigDecimal("resamt");

		BigDecimal amount_op = bill.getDynamicObjectCollection("operateentity").stream()
		.filter(row -> (BizOperateEnum.expiredey.getValue().equals(row.getString("operate_op")) ||
		                BizOperateEnum.bdelivery.getValue().equals(row.getString("operate_op")) ||
		                BizOperateEnum.flat.getValue().equals(row.getString("operate_op")))).map(row -> row.getBigDecimal("amount_op"))
		.reduce(BigDecimal.ZERO, BigDecimal::add);
		if (resAmt.add(amount_op).compareTo(amount) != 0) {
			this.addErrorMessage(data, ResManager.loadKDString("操作金额加持仓金额不等于交易金额，请检查。", "ForexFwdInitSaveValidator_26", "tmc-tm-business"));
			return false;
		}
		return true;
	}


	/**
	 * 非空检查
	 */
	private boolean checkEmpty(ExtendedDataEntity data, String... fields) {
		// Reads header fields only and checks every listed field; each empty one adds a message
		// with its display name, and false is returned if any was empty.
		boolean filled = true;

		DynamicObject bill = data.getDataEntity();

		for (String field : fields) {
			Object value = bill.get(field);
			if (EmptyUtil.isEmpty(value)) {
				filled = false;
				DynamicObjectType dynamicObjectType = bill.getDynamicObjectType();
				this.addErrorMessage(data, ResManager.loadKDString("请按要求填写“%s”。", "RateSwapSubmitOpValidator_14", "tmc-tm-business", dynamicObjectType.getProperty(field).getDisplayName().getLocaleValue()));
			}
		}
		return filled;
	}

	/**
	 * 生命周期分录非空检查
	 */
	private boolean checkEmpty(ExtendedDataEntity data, String field, int index) {
		// Reads the field from the lifecycle row at index and reports it with the 1-based row
		// number and the display name taken from the entry's item type.
		boolean filled = true;

		DynamicObject bill = data.getDataEntity();
		Object value = bill.getDynamicObjectCollection("operateentity").get(index).get(field);

		if (EmptyUtil.isEmpty(value)) {
			filled = false;
			DynamicObjectType dynamicObjectType = bill.getDynamicObjectType();
			this.addErrorMessage(data, ResManager.loadKDString("请按要求填写生命周期信息第“%1$s”行的“%2$s”。", "ForexFwdInitSaveValidator_27", "tmc-tm-business",
					index + 1, ((TreeEntryProp) dynamicObjectType.getProperty("operateentity")).getDynamicCollectionItemPropertyType().getProperty(field).getDisplayName().getLocaleValue()));
		}
		return filled;
	}
}
