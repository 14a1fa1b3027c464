/*
 * Validates lifecycle business bills on save, with getSelector adding the bill fields the checks
 * read. For each bill, validate checks the bill number and, for a forex forward, whether its
 * source record changed since the bill was made. It rejects a bill when another unaudited bill
 * already holds the same trade, and checks amount limits and the existence or status of the
 * source. For forex products it compares the operated amount with the remaining amount. For
 * structured deposits and forward rate agreements it rejects repeated operations.
 */
package kd.tmc.tm.business.validate.business;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.AmountProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.resource.TeBizResource;

public class BusinessBillSaveOpValidator extends AbstractTmcBizOppValidator {
	@Override
	public List<String> getSelector() {
		List<String> list = super.getSelector();
		list.add("billno");
		list.add("execexrate");
		list.add("tradebill");
		list.add("operate");
		list.add("execexrate");
		list.add("bizrecordid");
		list.add("protecttype");
		list.add("bizamt1");
		list.add("restamt1"); 
		list.add("isgeneratebyinitbill");
		list.add("exrate_src");
		list.add("date_src");
		list.add("enddate_src");
		return list;
	}

	@Override
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		String error = new TeBizResource().getBillNoEmpty();
		// Maps a trade id to whether another unaudited business bill already uses it, so bills on
		// the same trade in one batch share a query that found one.
		Map<Object, Boolean> cache = new HashMap<>();
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();

			// 校验编号为空
			if (EmptyUtil.isEmpty(bill.getString("billno"))) {
				addErrorMessage(data, error);
			}
			// 外汇远期校验源单（业务底稿）的汇率、日期是否已变更
			DynamicObject tradebill = bill.getDynamicObject("tradebill");
			DynamicObject productType = tradebill.getDynamicObject("protecttype");
			// Only forex forwards compare the bill's copied rate and dates with the current
			// business record.
			if (ProductTypeEnum.FOREXFORWARD.getId().equals(productType.getString("id"))
					&& isSrcBillChanged(bill)) {
				addErrorMessage(data, ResManager.loadKDString("选中的合约已发生变更，请检查。",
						"BusinessBillSaveOpValidator_4", "tmc-tm-business", new Object[] {}));
			}

			// 校验交易是否被其他未审核单据占用
			Long sid = tradebill.getLong("id");
			// A cached TRUE reports the conflict without querying; a cached FALSE excluded only the
			// bill it was found for, which may itself hold the trade, so it is queried again.
			if (Boolean.TRUE.equals(cache.get(sid))) {
				addErrorMessage(data, TeBizResource.SaveCheckExistBizDealBill());
				continue;
			} else {
				// Status below AUDIT counts as not yet audited. The current bill's own id is
				// excluded, so re-saving it does not conflict with itself.
				QFilter filter = new QFilter("billstatus", "<", TcBillStatusEnum.AUDIT.getValue()).and("tradebill", "=",
						sid).and("id", "!=", Long.valueOf(bill.getLong("id")));
				DynamicObjectCollection businessBillCol = QueryServiceHelper.query("tm_businessbill", "id",
						filter.toArray());
				if (EmptyUtil.isNoEmpty(businessBillCol)) {
					cache.put(sid, Boolean.TRUE);
					addErrorMessage(data, TeBizResource.SaveCheckExistBizDealBill());
					// A conflicting bill skips every later check, so it gets only this message.
					continue;
				}
				cache.put(sid, Boolean.FALSE);
			}
			// 校验金额最大值
			checkAmountMaxValue(data);
			// 结构性存款产品子类生命周期数据按存续处理
			if (!ProductTypeEnum.STRUCTDEPOSIT.getId().equals(productType.getString("id"))) {
				// 校验业务底稿
				Long bizRecordId = bill.getLong("bizrecordid");
				// Bills that are not structured deposits need their referenced business record to
				// still exist. Structured deposits instead need the trade itself to be in SURVIVAL
				// status, and both cases report the same message.
				QFilter qFilter = new QFilter("id", "=", bizRecordId);
				boolean recordExists = TmcDataServiceHelper.exists("tm_bizrecord", qFilter.toArray());
				if (!recordExists) {
					addErrorMessage(data, TeBizResource.checkBizRecord());
					// The amount checks below read the record, so a missing one gets only this message.
					continue;
				}
			} else if (!TcBillStatusEnum.SURVIVAL.getValue().equals(tradebill.get("billstatus"))) {
				addErrorMessage(data, TeBizResource.checkBizRecord());
			}

			DynamicObject protectType = tradebill.getDynamicObject("protecttype");
			// 外汇即期、外汇远期、外汇掉期、外汇期权：校验操作金额不可大于源单剩余金额
			if (ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id"))
					|| ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id"))
					|| ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id"))
					|| ProductTypeEnum.FOREXOPTION.getId().equals(protectType.getString("id"))) {
				Long bizRecordId = bill.getLong("bizrecordid");
				DynamicObject bizRecord = TmcDataServiceHelper.loadSingle(bizRecordId, "tm_bizrecord");
				DynamicObject currency = tradebill.getDynamicObject("currency");
				// Both amounts are rounded half-up to the currency's precision, or 2 when the
				// trade has no currency, before comparing. With precision 2, a bizamt1 of 100.005
				// becomes 100.01 and exceeds a restamt of 100.00.
				int amtPrecision = currency != null ? currency.getInt("amtprecision") : 2;
				BigDecimal bizAmt1 = bill.getBigDecimal("bizamt1").setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
				BigDecimal restAmt = bizRecord.getBigDecimal("restamt").setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
				if (bizAmt1.compareTo(restAmt) > 0) {
					addErrorMessage(data, ResManager.loadKDString("操作金额大于源单剩余金额，请检查。",
							"BusinessBillSaveOpValidator_1", "tmc-tm-business", new Object[] {}));
				} else {
					// 操作金额 + restamt1 大于 源单剩余金额
					BigDecimal restAmt1 = bill.getBigDecimal("restamt1").setScale(amtPrecision,
							BigDecimal.ROUND_HALF_UP);
					// Even if the amount alone fits, adding restamt1 must not exceed the record's
					// remaining amount: 60 plus 50 against 100 gives 110 and fails.
					BigDecimal amt = bizAmt1.add(restAmt1);
					if (amt.compareTo(restAmt) > 0) {
						addErrorMessage(data, ResManager.loadKDString("请检查操作金额是否大于源单剩余金额。",
								"BusinessBillSaveOpValidator_3", "tmc-tm-business", new Object[] {}));
					}
				}
			}
			// For these two products an operation may appear only once per trade. Any other bill
			// with the same trade and operate value, whatever its status, is reported with the
			// trade number and operation name.
			if (ProductTypeEnum.STRUCTDEPOSIT.getId().equals(productType.getString("id"))
					|| ProductTypeEnum.FORWRATEAGREE.getId().equals(productType.getString("id"))) {
				String op = bill.getString("operate");
				QFilter qFilter = new QFilter("tradebill", "=", tradebill.getPkValue()).and("operate", "=", op)
						.and("id", "!=", bill.getPkValue());
				if (QueryServiceHelper.exists("tm_businessbill", qFilter.toArray())) {
					addErrorMessage(data, String.format(ResManager.loadKDString("交易%1$s已进行%2$s，请检查。",
							"BusinessBillSaveOpValidator_2", "tmc-tm-business", new Object[] {}),
							tradebill.getString("number"), BizOperateEnum.getName(op)));
				}
			}
		}
	}
	
	private boolean isSrcBillChanged(DynamicObject bill) {
		// Bills generated from an initial bill are never treated as changed.
		if(bill.getBoolean("isgeneratebyinitbill")) {//期初数据不需要做校验
			return false;
		}
		DynamicObject bizRecord = QueryServiceHelper.queryOne("tm_bizrecord", "id,bizdate,enddate,exrate", 
				new QFilter("id", "=",bill.get("bizrecordid")).toArray());
		// A record that no longer exists is reported by the existence check in validate.
		if (bizRecord == null) {
			return false;
		}
		BigDecimal exRate = bizRecord.getBigDecimal("exrate");
		BigDecimal srcExRate = bill.getBigDecimal("exrate_src");
		// A rate difference counts only when both rates are non-empty, and compareTo ignores
		// scale, so 6.50 and 6.5 are equal.
		if(EmptyUtil.isNoEmpty(exRate) && EmptyUtil.isNoEmpty(srcExRate) && exRate.compareTo(srcExRate)!=0) {
			return true;
		}
		//期初无法区分未交割和分段两个字段
		Date bizDate = bizRecord.getDate("bizdate");
		Date endDate = bizRecord.getDate("enddate");
		Date deliveryDate = bill.getDate("date_src");
		// date_src serves as both the single delivery date and the range start.
		Date deliveryDateStart = bill.getDate("date_src");
		Date deliveryDateEnd = bill.getDate("enddate_src");
		// A null record end date means a single-date record, compared only with date_src;
		// otherwise both ends must match. Any null date along the way means no change is reported.
		if(endDate==null) {//未交割日期
			if(bizDate!=null && deliveryDate!=null && bizDate.compareTo(deliveryDate)!=0) {
				return true;
			}
		}else {//分段日期
			if(bizDate!=null && endDate!=null &&
					deliveryDateStart!=null &&deliveryDateEnd!=null &&
					(bizDate.compareTo(deliveryDateStart)!=0 || endDate.compareTo(deliveryDateEnd)!=0)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 校验金额最大值
	 */
	protected void checkAmountMaxValue(ExtendedDataEntity data) {
		DynamicObject bill = data.getDataEntity();
		TeBizResource bizResource = new TeBizResource();
		// Every amount property on the bill type is checked. Each one outside the range from
		// negative MAX_AMOUNT to MAX_AMOUNT adds its own message naming the field.
		for (IDataEntityProperty prop : bill.getDataEntityType().getProperties()) {
			if (prop instanceof AmountProp) {
				// 金额超出上下限时报错
				if (bill.getBigDecimal(prop.getName()).compareTo(Constants.MAX_AMOUNT) > 0
						|| bill.getBigDecimal(prop.getName()).compareTo(Constants.MAX_AMOUNT.negate()) < 0) {
					addErrorMessage(data, bizResource.checkAmountMaxValue(prop.getDisplayName().getLocaleValue()));
				}
			}
		}
	}
}
