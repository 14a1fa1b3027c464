/*
 * Audits business bills raised against interest rate swap contracts (tm_rateswap) for three
 * operations: rate confirmation, interest payment and principal payment. verifyBeforeDo allows an
 * operation only when the contract is in survival status and the helper finds a matching cash
 * flow; auditBusinessBill then dispatches on the bill's operate field. Every audit path reloads
 * the contract and saves a backup copy of its cash flows tagged with the bill id. It then rewrites
 * the affected pay (buy) and receive (sell) cash flows with amount, discount factor, theta and
 * present value. Finally it updates the contract's bizop/recbizop flags and status, saves it, and
 * appends a timeline entry to the tm_bizrecord record.
 */
package kd.tmc.tm.business.service.bizbill.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.bean.tc.FreqPeriodListBean;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.MarketDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillAuditService;
import kd.tmc.tm.common.enums.BizBillTypeEnum;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.ConfigPayTypeEnum;
import kd.tmc.tm.common.enums.RateTypeEnum;
import kd.tmc.tm.common.helper.CalendarHelper;
import kd.tmc.tm.common.helper.CashFlowHelper;
import kd.tmc.tm.common.helper.CombTradeBillWriteBackHelper;
import kd.tmc.tm.common.helper.RateSwapHelper;
import kd.tmc.tm.common.resource.TeBizResource;

public class RateSwapBizBillAuditService extends AbstractBizBillAuditService {
	
	/**
	 * Used only by dealCashFlow_RateCfg_RateSwap, to trace the interest basis computed for each
	 * reset row.
	 */
	private static final Log logger = LogFactory.getLog(RateSwapBizBillAuditService.class);
	
	/**
	 * Entity key used by verifyBeforeDo; the audit methods load the contract with the literal
	 * "tm_rateswap", so changing this field alone does not redirect them.
	 */
	private String entityName = "tm_rateswap";
	
	@Override
	public String getBizBillTypeId(String op) {
		if (BizOperateEnum.ratecfg.getValue().equals(op)) {
			return BizBillTypeEnum.rateswap_rate.getId();
		}
		else if (BizOperateEnum.interestpay.getValue().equals(op)
				|| BizOperateEnum.capitalpay.getValue().equals(op)) {
			return BizBillTypeEnum.rateswap_pay.getId();
	    }
		return null;
	}
	
	@Override
	public Map<String, Object> verifyBeforeDo(Long id, String op) {
		// On refusal this map holds flag=FALSE and a tip message; otherwise it holds only what
		// checkUnAuditDownBizBill adds. Only the first failing check is reported, because each
		// check returns immediately.
		Map<String, Object> result = new HashMap<String, Object>(16);
		
		// Loads just the fields the checks need: ratetype is the pay leg's rate type and
		// recratetype the receive leg's.
		DynamicObject bill = TmcDataServiceHelper.loadSingle(id, entityName, "billstatus,rateswaptype,ratetype,recratetype");
		String billstatus = bill.getString("billstatus");
		
		if(BizOperateEnum.ratecfg.getValue().equals(op)){
			if (!TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus)) {
				result.put("flag", Boolean.FALSE);
				result.put("tip", TeBizResource.tipMustDoOperateOnSurvivalTrade());
				return result;
			}
			// Rate confirmation is refused only when both legs are fixed; one floating leg is
			// enough to go on.
			if (RateTypeEnum.rate_fixed.getValue().equals(bill.getString("ratetype")) && RateTypeEnum.rate_fixed.getValue().equals(bill.getString("recratetype"))) {
				result.put("flag", Boolean.FALSE);
				result.put("tip", ResManager.loadKDString("支付信息与收取信息均为固定利率，无需进行利率确认。", "RateCfgIsNotNeed_RateSwap", "tmc-tm-business"));
				return result;
			}
			// The helper reports "no confirmable cash flow" through a non-empty error entry, which
			// becomes the tip.
			Map<String, Object> data = RateSwapHelper.getCashFlowToRateCfg(id);
			if (EmptyUtil.isNoEmpty(data.get("error"))) {
				result.put("flag", Boolean.FALSE);
				result.put("tip", data.get("error"));
				return result;
			}
		}
		
		if(BizOperateEnum.interestpay.getValue().equals(op)){
			if (!TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus)) {
				result.put("flag", Boolean.FALSE);
				result.put("tip", TeBizResource.tipMustDoOperateOnSurvivalTrade());
				return result;
			}
			// Same pattern as rate confirmation: any error text from the helper blocks the
			// interest payment.
			Map<String, Object> data = RateSwapHelper.getCashFlowToInterestPay(id);
			if (EmptyUtil.isNoEmpty(data.get("error"))) {
				result.put("flag", Boolean.FALSE);
				result.put("tip", data.get("error"));
				return result;
			}
		}
		
		if(BizOperateEnum.capitalpay.getValue().equals(op)){
			if (!TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus)) {
				result.put("flag", Boolean.FALSE);
				result.put("tip", TeBizResource.tipMustDoOperateOnSurvivalTrade());
				return result;
			}
			// Same pattern again for principal payment, using the capital-pay cash flow lookup.
			Map<String, Object> data = RateSwapHelper.getCashFlowToCapitalPay(id);
			if (EmptyUtil.isNoEmpty(data.get("error"))) {
				result.put("flag", Boolean.FALSE);
				result.put("tip", data.get("error"));
				return result;
			}
		}
		// Reached only when no operation-specific check failed, including operations this class
		// does not handle, which skip all three blocks.
		checkUnAuditDownBizBill(entityName, id, result);
		return result;
	}
	
	@Override
	public void auditBusinessBill(DynamicObject tradebill, DynamicObject bill) {
		// valueOf matches the enum constant name, so a null operate throws NullPointerException
		// and an unknown name throws IllegalArgumentException. Constants other than the three
		// cases fall through and do nothing.
		String operate = bill.getString("operate");
		BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
		switch (bizOp) {
			case ratecfg:
				rateCfg_rateSwap(tradebill, bill);
				break;
			case interestpay:
				interestPay_rateSwap(tradebill, bill);
				break;
			case capitalpay:
				capitalPay_rateSwap(tradebill, bill);
				break;
		}
	}

	/**
	 * Reloads the full contract, then backs up all of its cash flows under this bill's id before
	 * changing any of them. The pay leg is processed before the receive leg, and each sets its own
	 * flag on the in-memory contract. The contract is saved once, after both legs.
	 */
	protected void rateCfg_rateSwap(DynamicObject tradebill, DynamicObject bill) {
		//备份业务合同现金流
		tradebill = TmcDataServiceHelper.loadSingle(tradebill.getPkValue(), "tm_rateswap");
		QFilter filter = new QFilter("billid", "=", tradebill.getPkValue());
		// copyCashFlow takes the bill id to tag the copies. The copies are saved before any cash
		// flow is modified, so they hold the pre-audit values.
		DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[] { filter }, bill.getLong("id"));
		SaveServiceHelper.save(bak);
		
		//更新利率确定后的现金流
		dealCashFlow_RateCfg_RateSwap(tradebill, bill, true);
		dealCashFlow_RateCfg_RateSwap(tradebill, bill, false);
		SaveServiceHelper.save(new DynamicObject[] { tradebill });
		
		Long bizRecordId = bill.getLong("bizrecordid");
		DynamicObject bizRecord = TmcDataServiceHelper.loadSingle(bizRecordId, "tm_bizrecord");
		//业务记录表插入一条业务时间线
		DynamicObjectCollection entrys = bizRecord.getDynamicObjectCollection("entryentity");
		// Sequence numbers are count plus one, which assumes existing entries run 1..n without
		// gaps; three existing entries give seq 4.
		int seq = entrys.size() + 1;
		DynamicObject newEntry = entrys.addNew();
		newEntry.set("seq", seq);
		newEntry.set("bizbillid", bill.getLong("id"));
		newEntry.set("bizop", BizOperateEnum.ratecfg.getValue());
		newEntry.set("opdate", bill.getDate("bizdate"));
		SaveServiceHelper.save(new DynamicObject[] { bizRecord });
	}
	
	/**
	 * Settles one interest period on either or both legs. The bill's cashflow_pay and cashflow_rec
	 * name the affected cash flows, and an empty id skips that leg. Both legs take the bill's
	 * plsettledate as the pay date and discount it on the leg's own market curve.
	 */
	protected void interestPay_rateSwap(DynamicObject tradebill, DynamicObject bill) {
		tradebill = TmcDataServiceHelper.loadSingle(tradebill.getPkValue(), "tm_rateswap");

		QFilter filter = new QFilter("billid", "=", tradebill.getPkValue());
		DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[] { filter }, bill.getLong("id"));
		SaveServiceHelper.save(bak);
		
		// 更新付息现金流，并根据现金流状态更新合同的业务标识
		Long payCashFlowId = bill.getLong("cashflow_pay");
		if (EmptyUtil.isNoEmpty(payCashFlowId)) {
			DynamicObject cashflow = TmcDataServiceHelper.loadSingle(payCashFlowId, "tm_cashflow");
			Date paydate = bill.getDate("plsettledate");
			DynamicObject market = tradebill.getDynamicObject("market");
			// Discount factors come from the contract's pricing rule and the pay-leg market,
			// valued as of the current date. df is for the pay date; df_1 is for the date
			// getLastDay returns for the pay date and 1.
			BigDecimal df = MarketDataHelper.getDiscfactor(null, TcDateUtils.getCurrentDate(), tradebill.getDynamicObject("pricerule"), market.getLong("id"), paydate).get(paydate);
			Date paydate_1 = TcDateUtils.getLastDay(paydate, 1);
			BigDecimal df_1 = MarketDataHelper.getDiscfactor(null, TcDateUtils.getCurrentDate(), tradebill.getDynamicObject("pricerule"), market.getLong("id"), paydate_1).get(paydate_1);
			
			// Pay-side amounts are stored negative and receive-side amounts positive; bizamt1 is
			// the paid interest.
			BigDecimal payAmount = bill.getBigDecimal("bizamt1").negate();
			
			cashflow.set("cfpaydate", paydate);
			cashflow.set("cfpayamount", payAmount);
			cashflow.set("cfispay", Boolean.TRUE);
			cashflow.set("cfishis", Boolean.TRUE);
			cashflow.set("cfdiscfactor", df);
			// Theta is amount times (df_1 − df) and pv is amount times df. Example: amount −1000,
			// df 0.98 and df_1 0.979 give theta −1000 × −0.001 = 1 and pv −980, both rounded to 10
			// places.
			cashflow.set("cftheta", roundDecimal(payAmount.multiply(df_1.subtract(df))));
			cashflow.set("cfpv", roundDecimal(payAmount.multiply(df)));
			SaveServiceHelper.save(new DynamicObject[] { cashflow });
			
			QFilter filter_pay = new QFilter("cfdirection", "=", "buy");
			// Loads every pay-side cash flow of this contract, ordered by numeric bill number, so
			// getBizOp can place the settled flow in the schedule; filter still limits the query
			// to this contract.
			DynamicObject[] legCashFlows = TmcDataServiceHelper.load("tm_cashflow", "cftype,billno", new QFilter[] { filter, filter_pay }, "TO_DECIMAL(billno) asc");
			BizOperateEnum payBizFlag = RateSwapHelper.getBizOp(BizOperateEnum.interestpay, payCashFlowId, legCashFlows, false);
			// A null result from getBizOp clears the flag rather than keeping its previous value.
			tradebill.set("bizop", payBizFlag == null ? null : payBizFlag.getValue());
		}

		Long recCashFlowId = bill.getLong("cashflow_rec");
		if (EmptyUtil.isNoEmpty(recCashFlowId)) {
			DynamicObject cashflow = TmcDataServiceHelper.loadSingle(recCashFlowId, "tm_cashflow");
			// The receive leg discounts on recmarket but uses the same pricing rule as the pay
			// leg.
			DynamicObject market = tradebill.getDynamicObject("recmarket");
			Date paydate = bill.getDate("plsettledate");
			BigDecimal df = MarketDataHelper.getDiscfactor(null, TcDateUtils.getCurrentDate(), tradebill.getDynamicObject("pricerule"), market.getLong("id"), paydate).get(paydate);
			Date paydate_1 = TcDateUtils.getLastDay(paydate, 1);
			BigDecimal df_1 = MarketDataHelper.getDiscfactor(null, TcDateUtils.getCurrentDate(), tradebill.getDynamicObject("pricerule"), market.getLong("id"), paydate_1).get(paydate_1);
			
			// bizamt2 stays positive because the receive leg is an inflow.
			BigDecimal recAmount = bill.getBigDecimal("bizamt2");
			
			cashflow.set("cfpaydate", paydate);
			cashflow.set("cfpayamount", recAmount);
			cashflow.set("cfispay", Boolean.TRUE);
			cashflow.set("cfishis", Boolean.TRUE);
			cashflow.set("cfdiscfactor", df);
			cashflow.set("cftheta", roundDecimal(recAmount.multiply(df_1.subtract(df))));
			cashflow.set("cfpv", roundDecimal(recAmount.multiply(df)));
			SaveServiceHelper.save(new DynamicObject[] { cashflow });
			
			QFilter filter_sell = new QFilter("cfdirection", "=", "sell");
			DynamicObject[] legCashFlows = TmcDataServiceHelper.load("tm_cashflow", "cftype,billno", new QFilter[] { filter, filter_sell }, "TO_DECIMAL(billno) asc");
			BizOperateEnum recBizFlag = RateSwapHelper.getBizOp(BizOperateEnum.interestpay, recCashFlowId, legCashFlows, false);
			tradebill.set("recbizop", recBizFlag == null ? null : recBizFlag.getValue());
		}
		
		//判断整单状况：收付两方均已全部付息，或一方全部付息且另一方无现金流时，业务合同状态更新为已完结
		if (BizOperateEnum.interestpayAll.getValue().equals(tradebill.getString("bizop")) 
				&& BizOperateEnum.interestpayAll.getValue().equals(tradebill.getString("recbizop"))) {
			// The contract finishes when both legs are fully paid.
			tradebill.set("billstatus", TcBillStatusEnum.FINISH.getValue());
		} else if (BizOperateEnum.interestpayAll.getValue().equals(tradebill.getString("bizop")) 
				&& EmptyUtil.isEmpty(tradebill.getString("recbizop"))) {
			// When only the pay leg is fully paid and the receive flag is empty, the contract
			// finishes only if it has no receive-side cash flows at all.
			if (!TmcDataServiceHelper.exists("tm_cashflow", new QFilter[]{filter, new QFilter("cfdirection", "=", "sell")})) {
				tradebill.set("billstatus", TcBillStatusEnum.FINISH.getValue());
			}
		} else if (BizOperateEnum.interestpayAll.getValue().equals(tradebill.getString("recbizop")) 
				&& EmptyUtil.isEmpty(tradebill.getString("bizop"))) {
			// Mirror case: receive leg fully paid, pay flag empty, and no pay-side cash flows.
			if (!TmcDataServiceHelper.exists("tm_cashflow", new QFilter[]{filter, new QFilter("cfdirection", "=", "buy")})) {
				tradebill.set("billstatus", TcBillStatusEnum.FINISH.getValue());
			}
		}
		// Saved in every case, because the bizop/recbizop flags may change even when the status
		// does not.
		SaveServiceHelper.save(new DynamicObject[] { tradebill });
		
		// billstatus is dereferenced directly, so the contract must always carry a status here.
		if(tradebill.getString("billstatus").equals(TcBillStatusEnum.FINISH.getValue())){
			// 已完结回写
			CombTradeBillWriteBackHelper.finishWriteBack(new DynamicObject[]{tradebill});
		}
		
		Long bizRecordId = bill.getLong("bizrecordid");
		DynamicObject bizRecord = TmcDataServiceHelper.loadSingle(bizRecordId, "tm_bizrecord");
		//业务记录表插入一条业务时间线
		DynamicObjectCollection entrys = bizRecord.getDynamicObjectCollection("entryentity");
		int seq = entrys.size() + 1;
		DynamicObject newEntry = entrys.addNew();
		newEntry.set("seq", seq);
		newEntry.set("bizbillid", bill.getLong("id"));
		newEntry.set("bizop", BizOperateEnum.interestpay.getValue());
		newEntry.set("opdate", bill.getDate("bizdate"));
		// Amounts are recorded as entered on the bill, without the sign flip applied to the pay
		// cash flow.
		newEntry.set("amount", bill.getBigDecimal("bizamt1"));
		newEntry.set("recamount", bill.getBigDecimal("bizamt2"));
		SaveServiceHelper.save(new DynamicObject[] { bizRecord });
		
		// 生成盈亏流水
		genPlBizRecord(tradebill, bill, bizRecord);
		
	}
	
	/**
	 * Recomputes the interest of one leg's reset cash flow after its floating rate is confirmed.
	 * It writes the confirmed rate into the matching reset row and compounds all reset rows when
	 * there are several. It turns the rate into an amount on the outstanding principal and
	 * optionally discounts it for forward pay dates. It then updates the amount, discount factor,
	 * theta and pv, and sets the leg's flag on the contract without saving the contract. Nothing
	 * happens when the leg's cash flow id is empty.
	 */
	protected void dealCashFlow_RateCfg_RateSwap(DynamicObject tradebill, DynamicObject bill, boolean isPay) {
		//重置行复利计算
		Long resetCFId = isPay ? bill.getLong("cashflow_pay") : bill.getLong("cashflow_rec");
		if (EmptyUtil.isNoEmpty(resetCFId)) {
	        //工作日历
	        DynamicObjectCollection wc = isPay ? CalendarHelper.get(tradebill, "payworkcalendar", "payworkingplan") : CalendarHelper.get(tradebill, "recworkcalendar", "recworkingplan");
	        DynamicObject market = isPay ? tradebill.getDynamicObject("market") : tradebill.getDynamicObject("recmarket");//P，R
	        String basis = isPay ? tradebill.getString("basis") : tradebill.getString("recbasis");//P，R
	        QFilter filter_reset = new QFilter("entrys.id", "=", resetCFId);
			// The filter on entrys.id loads the cash flow that owns the reset row, together with
			// all its reset rows, not just the confirmed one.
			DynamicObject resetCashFlow = TmcDataServiceHelper.loadSingle("tm_cashflow", "cftype,cfamount,cfpayamount,cftheta,cfpv,cfdiscfactor,cfpaydate,cfosprincipal,cfinterest,entrys.cffixrate,entrys.cfratefixdate,entrys.cfisratecfg,entrys.cfuserate,entrys.cfadjstartdate,entrys.cfadjenddate", new QFilter[] { filter_reset });
			DynamicObjectCollection entrys = resetCashFlow.getDynamicObjectCollection("entrys");
			//重置复利
	        BigDecimal useRate = BigDecimal.ONE;
	        // 按付息频率构造期间列表，用于计算计息基准
			FreqPeriodListBean freqPeriodList = RateSwapHelper.createFreqPeriodList(tradebill, isPay);
			// freq is null when the helper returns no period list; both values are passed to
			// getBaseBasis as they are.
			PayFrequeEnum freq = freqPeriodList != null ? freqPeriodList.getFreqEnum() : null;
	        //更新重置行的确认情况，并累乘各重置行的复利
	        for(DynamicObject resetRow : entrys) {
	        	// resetCFId is unboxed here, so this compares values, not references.
	        	if(resetRow.getLong("id") == resetCFId) {//只更新当前重置行的内容
	        		resetRow.set("cffixrate",isPay ? bill.get("fixedrate_pay") : bill.get("fixedrate_rec"));
	        		resetRow.set("cfratefixdate",isPay ? bill.get("ratefixdate_pay") : bill.get("ratefixdate_rec"));
	        		resetRow.set("cfisratecfg", Boolean.TRUE);
	        		// cfuserate is overwritten before the compounding step below reads it, so the
	        		// new total rate enters the product.
	        		resetRow.set("cfuserate", isPay ? bill.getBigDecimal("totalrate_pay") : bill.getBigDecimal("totalrate_rec"));
	        	}
	        	if(entrys.size() > 1) {
	        		//重置次数>1,则分别乘当前重置行的利率再减一
	        		Date adjStartDate = (Date) resetRow.get("cfadjstartdate");
	        		Date adjEndDate = (Date) resetRow.get("cfadjenddate");
	        		BigDecimal baseBasis = TradeBusinessHelper.getBaseBasis(adjStartDate, adjEndDate, BasisEnum.getEnum(basis), wc.toArray(new DynamicObject[0]), null, freq, freqPeriodList);
					logger.info("互换--利率确认 重置板块: ispay:{}, 计息基准:{},开始日期:{}，结束日期:{}, 计息基准值:{}",
							isPay, basis, adjStartDate, adjEndDate, baseBasis);
			        // Multiplies each row's period growth (1 + rate / ONE_HUNDRED × basis),
			        // dividing at 10 places with half-up rounding. Example: rates 2 and 3 with
			        // basis 0.25 each give 1.005 × 1.0075 = 1.0125375, which becomes 0.0125375
			        // after subtracting one below.
			        useRate = useRate.multiply(BigDecimal.ONE.add(resetRow.getBigDecimal("cfuserate").divide(Constants.ONE_HUNDRED,10,RoundingMode.HALF_UP).multiply(baseBasis)));
	        	}
	        }
	        // With a single reset row the loop never multiplies, so useRate becomes zero here, but
	        // that path does not use it.
	        useRate = useRate.subtract(BigDecimal.ONE);
	        
	        // 更新业务合同现金流-即将付息
			QFilter filter = new QFilter("billid", "=", tradebill.getPkValue());
			QFilter filter_dir = new QFilter("cfdirection", "=", isPay ? "buy" : "sell");
			DynamicObject[] legCashFlows = TmcDataServiceHelper.load("tm_cashflow", "billno,cftype,cfpaydate,entrys.cfadjstartdate,entrys.cfadjenddate,entrys.cffixrate,entrys.cfratefixdate,entrys.cfisratecfg", 
					new QFilter[] { filter, filter_dir }, "TO_DECIMAL(billno) asc");
			// getLastPayDate looks up the previous period's pay date in the leg's ordered
			// schedule; null means there is no earlier period, which the discount branch below
			// relies on.
			Date lastPaydate = RateSwapHelper.getLastPayDate(legCashFlows, resetCashFlow.getLong("id"));
	        BigDecimal amount;
	    	if(entrys.size() == 1) {
	    		DynamicObject resetRow = entrys.get(0);
	    		Date adjStartDate = (Date) resetRow.get("cfadjstartdate");
        		Date adjEndDate = (Date) resetRow.get("cfadjenddate");
				BigDecimal baseBasis = TradeBusinessHelper.getBaseBasis(
						adjStartDate, adjEndDate,
						BasisEnum.getEnum(basis), wc.toArray(new DynamicObject[0]), null, freq, freqPeriodList);
				logger.info("互换--利率确认 一笔重置行: ispay:{}, 计息基准{}，开始日期{}，结束日期{}, 计息基准值:{}",
						isPay, basis, adjStartDate, adjEndDate, baseBasis);
	    		// A single reset is simple interest: principal × rate / ONE_HUNDRED × basis. For
	    		// example, 1,000,000 at rate 3 with basis 0.5 gives 15,000.
	    		amount = resetCashFlow.getBigDecimal("cfosprincipal").multiply(resetRow.getBigDecimal("cfuserate").divide(Constants.ONE_HUNDRED,10,RoundingMode.HALF_UP).multiply(baseBasis));
	    	} else {
	    		// Multiple resets use outstanding principal times the compounded rate, minus one,
	    		// computed above.
	    		amount = resetCashFlow.getBigDecimal("cfosprincipal").multiply(useRate);
	    	}
			Date paydate = resetCashFlow.getDate("cfpaydate");
			BigDecimal df = MarketDataHelper.getDiscfactor(null, TcDateUtils.getCurrentDate(),
					tradebill.getDynamicObject("pricerule"), market.getLong("id"), paydate).get(paydate);

			String payDateType = isPay ? tradebill.getString("paydatetype") : tradebill.getString("recpaydatetype");
			boolean discount = isPay ? tradebill.getBoolean("discount") : tradebill.getBoolean("recdiscount");
			// 【计划付息日】选择至本期起息日，且现金流【贴现】参数未勾选的情况，期末支付现金流折现因子取值为1，现金流折现现值=支付（收息）金额×期末支付现金流折现因子
			// 【计划付息日】选择至本期起息日，且现金流【贴现】参数勾选的情况，期末支付现金流折现因子含义为[1/(1+利率×时间百分比)]，
			// 期末支付现金流折现因子=本期支付现金流折现因子/上期支付现金流折现因子
			if (ConfigPayTypeEnum.forward.getValue().equals(payDateType) && discount) {
				if (lastPaydate == null) {
					// For the first period, the amount is discounted by the pay-date factor alone.
					amount = amount.multiply(df);
				} else {
					BigDecimal df_last = MarketDataHelper.getDiscfactor(null, TcDateUtils.getCurrentDate(),
							tradebill.getDynamicObject("pricerule"), market.getLong("id"), lastPaydate).get(lastPaydate);
					// For later periods, the factor is this pay date's df over the previous pay
					// date's df, at 10 places half-up; for example, 0.97 / 0.98 gives
					// 0.9897959184.
					amount = amount.multiply(df.divide(df_last, 10, RoundingMode.HALF_UP));
				}
			}

			Date paydate_1 = TcDateUtils.getLastDay(paydate, 1);
			BigDecimal df_1 = MarketDataHelper.getDiscfactor(null, TcDateUtils.getCurrentDate(), tradebill.getDynamicObject("pricerule"), market.getLong("id"), paydate_1).get(paydate_1);

			// The amount is rounded before the sign flip and before theta and pv, so those are
			// computed from the stored amount.
			amount = roundDecimal(amount);
			amount = isPay ? amount.negate() : amount;

			resetCashFlow.set("cfamount", amount);
			resetCashFlow.set("cfpayamount", amount);
			// Amount, payable amount and interest all carry the same value, negative on the pay
			// leg.
			resetCashFlow.set("cfinterest", amount);
			resetCashFlow.set("cfdiscfactor", df);
			resetCashFlow.set("cftheta", roundDecimal(amount.multiply(df_1.subtract(df))));
			resetCashFlow.set("cfpv", roundDecimal(amount.multiply(df)));
			SaveServiceHelper.save(new DynamicObject[] { resetCashFlow });
			
			// The flag comes from ratecfg and the reset cash flow's place in the schedule. It is
			// written to bizop for pay and recbizop for receive, and a null result clears it.
			BizOperateEnum bizFlag = RateSwapHelper.getBizOp(BizOperateEnum.ratecfg, resetCFId, legCashFlows, false);
			String flag = isPay ? "bizop" : "recbizop";
			tradebill.set(flag, bizFlag == null ? null : bizFlag.getValue());
		}
	}

	/**
	 * Settles principal on either or both legs, like interest payment. Here the leg flag is set
	 * directly to capitalpay instead of coming from getBizOp, and cfamount is overwritten as well.
	 */
	protected void capitalPay_rateSwap(DynamicObject tradebill, DynamicObject bill) {
		tradebill = TmcDataServiceHelper.loadSingle(tradebill.getPkValue(), "tm_rateswap");
		
		QFilter filter = new QFilter("billid", "=", tradebill.getPkValue());
		DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[] { filter }, bill.getLong("id"));
		SaveServiceHelper.save(bak);
		
		// Tests the raw field value; an empty id skips the pay leg.
		if (EmptyUtil.isNoEmpty(bill.get("cashflow_pay"))) {
			//更新业务合同现金流的付款日、金额、折现因子、折现、利息差、付款及历史标识
			DynamicObject cashflow = TmcDataServiceHelper.loadSingle(bill.getLong("cashflow_pay"), "tm_cashflow");
			Date paydate = bill.getDate("plsettledate");
			DynamicObject market = tradebill.getDynamicObject("market");
			BigDecimal df = MarketDataHelper.getDiscfactor(null, TcDateUtils.getCurrentDate(), tradebill.getDynamicObject("pricerule"), market.getLong("id"), paydate).get(paydate);
			Date paydate_1 = TcDateUtils.getLastDay(paydate, 1);
			BigDecimal df_1 = MarketDataHelper.getDiscfactor(null, TcDateUtils.getCurrentDate(), tradebill.getDynamicObject("pricerule"), market.getLong("id"), paydate_1).get(paydate_1);
			
			BigDecimal amount = bill.getBigDecimal("bizamt1");
			amount = amount.negate();
			
			cashflow.set("cfpaydate", paydate);
			cashflow.set("cfamount", amount);
			cashflow.set("cfpayamount", amount);
			cashflow.set("cfispay", Boolean.TRUE);
			cashflow.set("cfishis", Boolean.TRUE);
			cashflow.set("cfdiscfactor", df);
			cashflow.set("cftheta", roundDecimal(amount.multiply(df_1.subtract(df))));
			cashflow.set("cfpv", roundDecimal(amount.multiply(df)));
			SaveServiceHelper.save(new DynamicObject[] { cashflow });
			
			tradebill.set("bizop", BizOperateEnum.capitalpay.getValue());
		}
		
		if (EmptyUtil.isNoEmpty(bill.get("cashflow_rec"))) {
			//更新业务合同现金流的付款日、金额、折现因子、折现、利息差、付款及历史标识
			DynamicObject cashflow = TmcDataServiceHelper.loadSingle(bill.getLong("cashflow_rec"), "tm_cashflow");
			DynamicObject market = tradebill.getDynamicObject("recmarket");
			Date paydate = bill.getDate("plsettledate");
			BigDecimal df = MarketDataHelper.getDiscfactor(null, TcDateUtils.getCurrentDate(), tradebill.getDynamicObject("pricerule"), market.getLong("id"), paydate).get(paydate);
			Date paydate_1 = TcDateUtils.getLastDay(paydate, 1);
			BigDecimal df_1 = MarketDataHelper.getDiscfactor(null, TcDateUtils.getCurrentDate(), tradebill.getDynamicObject("pricerule"), market.getLong("id"), paydate_1).get(paydate_1);
			
			BigDecimal amount = bill.getBigDecimal("bizamt2");
			
			cashflow.set("cfpaydate", paydate);
			cashflow.set("cfamount", amount);
			cashflow.set("cfpayamount", amount);
			cashflow.set("cfispay", Boolean.TRUE);
			cashflow.set("cfishis", Boolean.TRUE);
			cashflow.set("cfdiscfactor", df);
			cashflow.set("cftheta", roundDecimal(amount.multiply(df_1.subtract(df))));
			cashflow.set("cfpv", roundDecimal(amount.multiply(df)));
			SaveServiceHelper.save(new DynamicObject[] { cashflow });
			
			tradebill.set("recbizop", BizOperateEnum.capitalpay.getValue());
		}
		
		//判断整单状况：收付两方均已本金还款时，业务合同状态更新为已完结
		if (BizOperateEnum.capitalpay.getValue().equals(tradebill.getString("bizop")) 
				&& BizOperateEnum.capitalpay.getValue().equals(tradebill.getString("recbizop"))) {
			tradebill.set("billstatus", TcBillStatusEnum.FINISH.getValue());
		}
		SaveServiceHelper.save(new DynamicObject[] { tradebill });
		
		if(tradebill.getString("billstatus").equals(TcBillStatusEnum.FINISH.getValue())){
			// 已完结回写
			CombTradeBillWriteBackHelper.finishWriteBack(new DynamicObject[]{tradebill});
		}
		
		Long bizRecordId = bill.getLong("bizrecordid");
		DynamicObject bizRecord = TmcDataServiceHelper.loadSingle(bizRecordId, "tm_bizrecord");
		//业务记录表插入一条业务时间线
		DynamicObjectCollection entrys = bizRecord.getDynamicObjectCollection("entryentity");
		int seq = entrys.size() + 1;
		DynamicObject newEntry = entrys.addNew();
		newEntry.set("seq", seq);
		newEntry.set("bizbillid", bill.getLong("id"));
		newEntry.set("bizop", BizOperateEnum.capitalpay.getValue());
		newEntry.set("opdate", bill.getDate("bizdate"));
		newEntry.set("amount", bill.getBigDecimal("bizamt1"));
		newEntry.set("recamount", bill.getBigDecimal("bizamt2"));
		SaveServiceHelper.save(new DynamicObject[] { bizRecord });
		
		// 生成盈亏流水
		genPlBizRecord(tradebill, bill, bizRecord);
	}

	/**
	 * 金额精度
	 */
	private BigDecimal roundDecimal(BigDecimal deci){
		// Scale 10 with rounding mode HALF_UP; for example,
		// 0.12345678905 becomes 0.1234567891.
		return deci.setScale(10, RoundingMode.HALF_UP);
	}

}
