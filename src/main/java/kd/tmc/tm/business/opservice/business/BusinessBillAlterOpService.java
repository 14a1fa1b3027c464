/*
 * Writes a deferral or maturity-date change on a forex trade back to the business record, the
 * profit-and-loss record and the cash flows. For each operation bill it loads the tm_bizrecord and
 * tbo_plinfo rows linked through srcbizbill and moves their dates and exchange rate to the new
 * delivery values. It then recalculates the P&L amounts, rewrites the trade's cash flows for that
 * record and mirrors the result into the tm_cashflow_bak copies. Non-deliverable forwards take a
 * separate path that also recomputes the rate-fix date and the settlement amount. All four sets
 * are saved at the end of each bill.
 */
package kd.tmc.tm.business.opservice.business;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.helper.CalendarHelper;
import kd.tmc.tm.common.helper.ForexCashFlowHelper;
import kd.tmc.tm.common.helper.PlHelper;

/**
 * <p>
 * 外汇交易：交易变更操作后-回写汇率，交割日，损益金额
 */
public class BusinessBillAlterOpService extends AbstractTmcBizOppService {
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject bill : dataEntities) {
			// A fresh timestamp per bill becomes the P&L modify time.
			Date date = new Date();
			DynamicObject tradeBill = bill.getDynamicObject("tradebill");
			DynamicObject productType = tradeBill.getDynamicObject("protecttype");
			// Only the six defer and maturity-date operations are handled; bills with any other
			// operation pass through untouched.
			if (BizOperateEnum.defer.getValue().equals(bill.getString("operate")) ||
					BizOperateEnum.defer_n.getValue().equals(bill.getString("operate")) ||
					BizOperateEnum.defer_f.getValue().equals(bill.getString("operate")) ||
					BizOperateEnum.maudate.getValue().equals(bill.getString("operate")) ||
					BizOperateEnum.maudate_n.getValue().equals(bill.getString("operate")) ||
					BizOperateEnum.maudate_f.getValue().equals(bill.getString("operate"))) {
				//根据操作单回写业务记录
				DynamicObject bizRecord = BusinessDataServiceHelper.loadSingle("tm_bizrecord",
						"id,bizdate,enddate,exrate",
						new QFilter("srcbizbill", "=", bill.getPkValue()).toArray());
				DynamicObject pl = BusinessDataServiceHelper.loadSingle("tbo_plinfo",
						"bizrestamt,buycurrency,standardcurrency,buyamount,sellamount,exrate," +
								"adjustdeliverydate,adjustdeliverydatestart,adjustdeliverydateend,modifier,modifytime",
						new QFilter("srcbizbill", "=", bill.getPkValue()).toArray());
				pl.set("modifier", RequestContext.get().getCurrUserId());
				pl.set("modifytime", date);
				// For a date range the record spans start to end and the P&L stores both bounds;
				// otherwise only the single delivery date is written and the record's enddate is
				// left as it was.
				if (bill.getBoolean("isdaterange")) {
					bizRecord.set("bizdate", bill.get("deydate_start"));
					bizRecord.set("enddate", bill.get("deydate_end"));
					pl.set("adjustdeliverydatestart", bill.get("deydate_start"));
					pl.set("adjustdeliverydateend", bill.get("deydate_end"));
				} else {
					bizRecord.set("bizdate", bill.get("deliverydate"));
					pl.set("adjustdeliverydate", bill.get("deliverydate"));
				}
				bizRecord.set("exrate", bill.get("spotrate_dey"));
				//重算损益金额
				pl.set("exrate", bill.get("spotrate_dey"));
				// The new rate must be set on pl before this call, since the recalculation reads
				// pl together with the trade bill.
				PlHelper.calcPLBuySellAmount(tradeBill, pl);
				//同时更新现金流 || NDF特殊处理
				QFilter cashFlowQFilter = new QFilter("billid", "=", tradeBill.getPkValue()).and("cfbizrecordid", "=", bizRecord.get("id"));
				DynamicObject[] cashFlows_bak = TmcDataServiceHelper.load("tm_cashflow_bak",
						"cfpaydate,cfpayamount,cffixrate,cfuserate,cfdirection,cfratefixdate",
						cashFlowQFilter.toArray());
				DynamicObject[] cashFlows;
				// For a non-deliverable forward only the first loaded cash flow is adjusted.
				if (ProductTypeEnum.FOREXFORWARD.getId().equals(productType.getString("id"))
						&& DeliveryWayEnum.non_deliverable.getValue().equals(tradeBill.getString("deliveryway") )) {
					//是否是无本金交割
					cashFlows = TmcDataServiceHelper.load("tm_cashflow",
							"cfpaydate,cfpayamount,cffixrate,cfuserate,cfratefixdate",
							cashFlowQFilter.toArray());
					DynamicObject cashFlow = cashFlows[0];
					if (bill.getBoolean("isdaterange")) {
						cashFlow.set("cfpaydate", bill.get("deydate_end"));
					} else {
						cashFlow.set("cfpaydate", bill.get("deliverydate"));
					}
					//定盘日：根据交割日期，回退定盘天数找到定盘日
					DynamicObjectCollection wc = CalendarHelper.get(tradeBill);
					// The negated delay counts back from the new pay date on the trade's calendar,
					// e.g. settledelay 2 steps two days back from cfpaydate; it must run after
					// cfpaydate is set above.
					int offset = tradeBill.getInt("settledelay");
					Date rateFixDate = TradeBusinessHelper.callSettleDelayDate(wc, cashFlow.getDate("cfpaydate"), -offset);
					cashFlow.getDynamicObjectCollection("entrys").get(0).set("cfratefixdate", rateFixDate);

					//NDF结算汇率
					if (EmptyUtil.isNoEmpty(cashFlow.getDynamicObjectCollection("entrys")))
					cashFlow.getDynamicObjectCollection("entrys").get(0).set("cffixrate", bill.get("spotrate_dey"));
					// The amount comes from bizamt1, the new spot rate and the entry's cfuserate.
					BigDecimal amt = ForexCashFlowHelper.calcPayAmount_fwd(tradeBill, bill.getBigDecimal("bizamt1"), bill.getBigDecimal("spotrate_dey"), cashFlow.getDynamicObjectCollection("entrys").get(0).getBigDecimal("cfuserate"));
					cashFlow.set("cfpayamount", amt);

					// Each backup copy takes the pay date, fix rate, fix date and amount of the
					// adjusted flow.
					for (DynamicObject cashFlow_bak : cashFlows_bak) {

						cashFlow_bak.set("cfpaydate", cashFlow.get("cfpaydate"));
						cashFlow_bak.getDynamicObjectCollection("entrys").get(0).set("cffixrate", cashFlow.getDynamicObjectCollection("entrys").get(0).get("cffixrate"));

						cashFlow_bak.set("cfpayamount", cashFlow.get("cfpayamount"));
						cashFlow_bak.getDynamicObjectCollection("entrys").get(0).set("cfratefixdate", cashFlow.getDynamicObjectCollection("entrys").get(0).get("cfratefixdate"));
					}
				}
				else {
					cashFlows = TmcDataServiceHelper.load("tm_cashflow",
							"cfpaydate,cfpayamount,cffixrate,cfdirection",
							cashFlowQFilter.toArray());
					// Declared outside the loop so the backup loop below reuses the last sell
					// amount computed; it stays zero when no sell flow was loaded.
					BigDecimal amt = BigDecimal.ZERO;
					for (DynamicObject cashFlow : cashFlows) {
						if (bill.getBoolean("isdaterange")) {
							cashFlow.set("cfpaydate", bill.get("deydate_end"));
						} else {
							cashFlow.set("cfpaydate", bill.get("deliverydate"));
						}
						if (EmptyUtil.isNoEmpty(cashFlow.getDynamicObjectCollection("entrys"))) {
							cashFlow.getDynamicObjectCollection("entrys").get(0).set("cffixrate", bill.get("spotrate_dey"));
						}
						//缺少原始流的金额
						if ("sell".equals(cashFlow.get("cfdirection"))) {
							amt = bill.getBigDecimal("bizamt2");
							// Sign rule: a buy trade negates for defer, defer_n, maudate and
							// maudate_n; a sell trade negates for defer_f and maudate_f. E.g.
							// bizamt2 1000 gives -1000 on a buy trade with defer, 1000 on a sell
							// trade with defer, and -1000 on a sell trade with maudate_f.
							if (TradeDirectionEnum.buy.getValue().equals(tradeBill.getString("tradedirect"))) {
								if (BizOperateEnum.defer.getValue().equals(bill.getString("operate")) ||
										BizOperateEnum.defer_n.getValue().equals(bill.getString("operate")) ||
										BizOperateEnum.maudate.getValue().equals(bill.getString("operate")) ||
										BizOperateEnum.maudate_n.getValue().equals(bill.getString("operate"))) {
									amt = amt.negate();
								}
							}
							if (TradeDirectionEnum.sell.getValue().equals(tradeBill.getString("tradedirect"))) {
								if (BizOperateEnum.defer_f.getValue().equals(bill.getString("operate")) ||
										BizOperateEnum.maudate_f.getValue().equals(bill.getString("operate"))) {
									amt = amt.negate();
								}
							}
							cashFlow.set("cfpayamount", amt);
						}
					}
					// The first flow supplies the pay date and fix rate copied to every backup;
					// the loop above gave all flows the same date and rate.
					DynamicObject cashFlow = cashFlows[0];
					for (DynamicObject cashFlow_bak : cashFlows_bak) {
						cashFlow_bak.set("cfpaydate", cashFlow.get("cfpaydate"));
						cashFlow_bak.getDynamicObjectCollection("entrys").get(0).set("cffixrate", cashFlow.getDynamicObjectCollection("entrys").get(0).get("cffixrate"));
						// Backups keep their own direction; only sell backups take the new amount.
						if ("sell".equals(cashFlow_bak.get("cfdirection"))) {
							cashFlow_bak.set("cfpayamount", amt);
						}
					}
				}
				// Both paths end here, so flows, backups, the business record and the P&L are
				// updated together for each bill.
				SaveServiceHelper.update(cashFlows);
				SaveServiceHelper.update(cashFlows_bak);
				SaveServiceHelper.update(new DynamicObject[]{bizRecord});
				SaveServiceHelper.update(new DynamicObject[]{pl});

			}
		}
	}
}
