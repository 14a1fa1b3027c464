/*
 * Rebuilds the cash flows of trade bills. Each bill is passed through the builders chosen for its
 * entity type, and their rows become tm_cashflow objects with entries. The bill's stored cash
 * flows are deleted before the new set is saved. Structured deposits whose rate-adjustment flow is
 * flagged keep their stored flows. getSelector widens the loaded fields with the trade terms read
 * during building.
 */
package kd.tmc.tm.business.opservice.cashflow;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.business.service.builder.ICashFlowBuilder;
import kd.tmc.tm.business.service.builder.forex.ForexBuyCashFlowBuilder;
import kd.tmc.tm.business.service.builder.forex.ForexSellCashFlowBuilder;
import kd.tmc.tm.business.service.builder.option.ForexOptionsBuyCashFlowBuilder;
import kd.tmc.tm.business.service.builder.option.ForexOptionsSellCashFlowBuilder;
import kd.tmc.tm.business.service.builder.rate.ForwRateAgreeCashFlowBuiler;
import kd.tmc.tm.business.service.builder.rate.RateSwapsBuyCashFlowBuilder;
import kd.tmc.tm.business.service.builder.rate.RateSwapsSellCashFlowBuilder;
import kd.tmc.tm.business.service.builder.structdeposit.StructDepositCashFlowBuilder;
import kd.tmc.tm.business.service.builder.swap.ForexSwapsBuyCashFlowBuilder;
import kd.tmc.tm.business.service.builder.swap.ForexSwapsSellCashFlowBuilder;
import kd.tmc.tm.common.enums.DeliveryWayEnum;

//<!-- 保值交易后 -->
public class CashFlowBuildAndSaveService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		// Extends the parent's field list; the repeated currency and sellcurrency entries are
		// added as they stand.
		List<String> selector = super.getSelector();
		selector.add("referdate");  //定盘日
		selector.add("pricerule");  //定价法则
		selector.add("fxquote");    //外汇报价
		selector.add("tradedirect");  //买卖方向
		selector.add("pair");    //货币对
		selector.add("settledate");   //起息日
		selector.add("amount");  //即期交易：保值投资本金
		selector.add("sellamount");  //即期交易：款项收付
		selector.add("spotrate");   //即期交易：即期汇率
		selector.add("bizdate");   //即期交易：业务日期
		selector.add("deliveryway");   //无本金交割
		selector.add("sellcurrency");  //无本金交割
		selector.add("settlecurrency");  //无本金交割
		selector.add("isdaterange");   //交割日为日期范围
		selector.add("adjsettledate_end");   //交割日期(结束)
		selector.add("adjustsettledate");   //期权-交割日
		selector.add("buymarket");  //汇率变动利率:利率和金额
		selector.add("sellmarket");  //汇率变动利率：利率和金额
		selector.add("currency");   //即期保值交易：买入币种
		selector.add("currency");   //利率掉期：买入币种
		selector.add("counterparty");   //交易对手
		selector.add("workcalendar");   //工作日历
		selector.add("workingplan");   //工作计划
		selector.add("calendartype");   //工作日历类型
		selector.add("settledelay");   //定盘天数
		selector.add("buyamount_far");   //掉期交易：买入金额-远期
		selector.add("forwrate");   //远期：固定金额/远期汇率
		selector.add("adjustsettledate_far");   //掉期交易：交割日
		selector.add("sellamount_far");   //掉期：卖出金额-远期
		selector.add("exchangerate");   //远期利率/固定汇率
		selector.add("tradetype");   //产品类型
		selector.add("currency");   // 远期：买入金额币种
		selector.add("sellcurrency");
		return selector;
	}

	@Override
	public void process(DynamicObject[] bills) throws KDException {
		// idSet holds every bill that went through building, even one whose builders returned
		// nothing.
		Set<Long> idSet = new HashSet<>(bills.length);
		DynamicObjectCollection colls = new DynamicObjectCollection();

		for (DynamicObject bill : bills) {
			// Skipped bills keep their stored cash flows, since their ids never reach idSet.
			if( isRateCfg_structDeposit( bill ) )
			{
				continue;
			}
			DynamicObjectCollection cashFlows = builderCashFlow(bill, null);
			colls.addAll(cashFlows);
			idSet.add(bill.getLong("id"));
		}

		// Stored flows are deleted only when something new was built; if any bill produced flows,
		// every bill in idSet loses its stored flows before the save.
		if (colls.size() > 0 && idSet.size() > 0) {
			QFilter filter = new QFilter("billid", "in", idSet);
			DeleteServiceHelper.delete("tm_cashflow", filter.toArray());
		}
		// Saving after the delete leaves each bill with only the newly built set.
		SaveServiceHelper.save(colls.toArray(new DynamicObject[colls.size()]));
	}

	/**
	 * 是否为结构性固定存单 的 利率调整现金流
	 *
	 * @param bill
	 * @return
	 */
	public boolean isRateCfg_structDeposit(DynamicObject bill) {

		//非 结构性存款不需要这么判断
		if (!"tm_structdeposit".equals(bill.getDynamicObjectType().getName())) {
			return false;
		}

		//不为空 默认之前的方式生成,为true 特殊处理
		QFilter filter = new QFilter("billid", "=", bill.get("id") );//固定存单现金流id
		// Loads the bill's stored flows. The result is true only when the flow numbered "2" has
		// cfisratecfg set on its first entry, and false when there are no flows or none is
		// numbered "2".
		DynamicObject[] cashFlows = TmcDataServiceHelper.load("tm_cashflow",
				String.join(",", "billno", "entrys","cfisratecfg"), filter.toArray());

		if (EmptyUtil.isNoEmpty(cashFlows)) {
			for ( DynamicObject cashFlow : cashFlows )
			{
				//现金流序号为2的为利率调整现金流
				if ( "2".equals(cashFlow.get("billno")) ) {
					return ((DynamicObjectCollection) cashFlow.get("entrys")).get(0).getBoolean("cfisratecfg");
				}
			}
		} else {
			return false;
		}

		return false;

	}

	/**
	 * 现金流构建
	 *
	 * @param tradeBill
	 * @param paramMap
	 * @return
	 */
	public DynamicObjectCollection builderCashFlow(DynamicObject tradeBill, Map<String, String> paramMap) {

		DynamicObjectCollection colls = new DynamicObjectCollection();
		// Today's date is written onto the passed bill itself before any builder runs, so every
		// builder sees it as the reference date.
		tradeBill.set("referdate", TcDateUtils.getCurrentDate());

		// 1. 根据交易单据类型，选择现金流构建器
		ICashFlowBuilder[] builders = getCashFlowBuilder(tradeBill);
		Map<Long, DynamicObject> id2CashFlowMap = new HashMap<>();
		// The agent wraps the bill and carries optional params; process always passes null here.
		ModelAgent modelAgent = new ModelAgent(tradeBill);
		if (paramMap != null) {
			modelAgent.setParam(paramMap);
		}

		// 执行构建器
		for (ICashFlowBuilder builder : builders) {

			// 2. 构建现金流数据
			List<Map<String, Object>> dataMap = builder.build(null, modelAgent);

			/*
			 * 3. 数据转换
			 *
			 * 无pid的数据为现金流，有pid的数据为其父现金流下的分录；
			 * 写入构建数据中实体存在的属性，现金流另写入交易单据信息。
			 */
			id2CashFlowMap.clear();
			//遍历关键数据
			for (Map<String, Object> data : dataMap) {

				// A row without an id gets a generated global id before lookup, so every header
				// can be registered in the map.
				if (EmptyUtil.isEmpty(data.get("id"))) {
					data.put("id", DBServiceHelper.genGlobalLongId());
				}
				DynamicObject cashFlow = null;
				// id2CashFlowMap is cleared for each builder, so a pid resolves only to a header
				// produced earlier by the same builder. A row with a pid looks up its parent; a
				// row without one looks up its own id.
				Object key = data.get("pid");
				if (key != null) {
					cashFlow = id2CashFlowMap.get(key);
				} else {
					//获取id 不为0,上面一行已经赋值,不会是空的
					cashFlow = id2CashFlowMap.get(data.get("id"));
				}

				//		HashMap -> TM AbstractTradeBill -> 赋值 -> tm_cashflow
				if (EmptyUtil.isEmpty(cashFlow)) {
					// When no parent or header is found, a new tm_cashflow is created under the
					// row's id, so an entry whose parent was not seen still gets a header. The id
					// must be a Long for the cast and the map key.
					cashFlow = TmcDataServiceHelper.newDynamicObject("tm_cashflow"); //根据实体元数据构建一个dO数据包对象
					cashFlow.set("id", (Long) data.get("id"));
					id2CashFlowMap.put((Long) data.get("id"), cashFlow);
					colls.add(cashFlow);
				}
				//		分录情况考虑
				DynamicObject info = cashFlow;
				// Presence of the pid key, not its value, decides whether the data lands in a new
				// entry row.
				if (data.containsKey("pid")) {
					info = cashFlow.getDynamicObjectCollection("entrys").addNew();
				}
				//		遍历数据写入

				Set<Map.Entry<String, Object>> entries = data.entrySet();
				for (Map.Entry<String, Object> entry : entries) {
					// Only keys that are properties of the target entity are copied; other keys
					// are ignored.
					if (info.getDataEntityType().getProperties().containsKey(entry.getKey())) {
						info.set(entry.getKey(), entry.getValue());
					}
				}
				//		tradeBill 里面数据写入
				if (!data.containsKey("pid")) {
					// Header rows also get the bill's id, number, org and creation time; the trade
					// bill's org must be filled.
					cashFlow.set("billid", tradeBill.getLong("id"));
					cashFlow.set("billnumber", tradeBill.getString("billno"));
					cashFlow.set("org", tradeBill.getDynamicObject("org").getLong("id"));
					cashFlow.set("createtime", new Date());
					if (tradeBill.getDataEntityType().getProperties().containsKey("protecttype")) {
						cashFlow.set("protecttype", tradeBill.get("protecttype"));
					}
					// Set after the copy loop, so the row's no value wins over any billno key
					// copied above.
					cashFlow.set("billno", data.get("no"));
				}
			}
		}
		return colls;
	}

	/**
	 * 根据不同的 交易事务, 获取对应的现金流构造器
	 *
	 * @param tradeBill
	 * @return
	 */
	protected ICashFlowBuilder[] getCashFlowBuilder(DynamicObject tradeBill) {

		ICashFlowBuilder[] builders = null;
		// The entity name selects the builders; most trade types get a buy-side and a sell-side
		// builder run in that order, and unknown types get none, which yields no flows.
		String entityNumber = tradeBill.getDataEntityType().getName();
		switch (entityNumber) {
			case "tm_forex":
				builders = new ICashFlowBuilder[]{
						new ForexBuyCashFlowBuilder(),
						new ForexSellCashFlowBuilder()
				};
				break;
			case "tm_forex_forward":
				//如果两个币种相等且为无本交割，则不生成正套
				boolean createBuyCashFlow = isCreateBuyCashFlow(tradeBill);
				//如果两个币种相等且为无本交割，则不生成反套
				boolean createSellCashFlow = isCreateSellCashFlow(tradeBill);
				// For forwards each side can be dropped independently by the two checks above.
				if (createBuyCashFlow && createSellCashFlow) {
					builders = new ICashFlowBuilder[]{
							new ForexBuyCashFlowBuilder(),
							new ForexSellCashFlowBuilder()
					};
				}
				if (createBuyCashFlow && !createSellCashFlow) {
					builders = new ICashFlowBuilder[]{
							new ForexBuyCashFlowBuilder()
					};
				}
				if (!createBuyCashFlow && createSellCashFlow) {
					builders = new ICashFlowBuilder[]{
							new ForexSellCashFlowBuilder()
					};
				}
				break;
			case "tm_forex_swaps":
				builders = new ICashFlowBuilder[]{
						new ForexSwapsBuyCashFlowBuilder(),
						new ForexSwapsSellCashFlowBuilder()
				};
				break;
			case "tm_structdeposit":
				builders = new ICashFlowBuilder[]{
						new StructDepositCashFlowBuilder()
				};
				break;
			case "tm_forwrateagree":
				builders = new ICashFlowBuilder[]{
						new ForwRateAgreeCashFlowBuiler()
				};
				break;
			case "tm_forex_options":
				builders = new ICashFlowBuilder[]{
						new ForexOptionsBuyCashFlowBuilder(),
						new ForexOptionsSellCashFlowBuilder()
				};
				break;
			case "tm_rateswap":
				builders = new ICashFlowBuilder[]{
						new RateSwapsBuyCashFlowBuilder(),
						new RateSwapsSellCashFlowBuilder()
				};
				break;
			default:
				builders = new ICashFlowBuilder[0];
		}

		return builders;
	}

	/**
	 * 判断是否需要生成买入现金流
	 *
	 * @param tradeBill
	 * @return
	 */
	private boolean isCreateBuyCashFlow(DynamicObject tradeBill) {
		//买入币种:默认生成两个币种
		boolean isGenerate = true;
		//结算币种存在的情况,且无本交割
		if (tradeBill.getDataEntityType().getProperties().containsKey("settlecurrency")) {
			// Building is turned off only when the entity has settlecurrency, it is filled,
			// delivery is non-deliverable, a sell currency is filled and it has the same id as the
			// settlement currency. E.g. a non-deliverable forward settled in its sell currency
			// builds no buy flow.
			DynamicObject settleCurrency = tradeBill.getDynamicObject("settlecurrency");
			if (EmptyUtil.isNoEmpty(settleCurrency)) {
				DynamicObject sellCurrency = tradeBill.getDynamicObject("sellcurrency");
				String deliverWay = tradeBill.getString("deliveryway");
				isGenerate = !DeliveryWayEnum.isNonDeliverable(deliverWay)   //非无本交割
						|| !EmptyUtil.isNoEmpty(sellCurrency)  //卖出币种为空
						|| settleCurrency.getLong("id") != sellCurrency.getLong("id");//结算币种和卖出币种不一致
			}
		}
		return isGenerate;
	}

	/**
	 * 判断是否需要生成卖出流水,如果两个币种相等且为无本交割，则不生成
	 *
	 * @param tradeBill
	 * @return
	 */
	protected boolean isCreateSellCashFlow(DynamicObject tradeBill) {
		//默认生成两个币种的现金流
		boolean isGenerate = true;
		//结算币种存在的情况,且无本交割
		if (tradeBill.getDataEntityType().getProperties().containsKey("settlecurrency")) {
			// Mirror of the buy check, using the buy currency field currency: a non-deliverable
			// forward settled in its buy currency builds no sell flow.
			DynamicObject settleCurrency = tradeBill.getDynamicObject("settlecurrency");
			//只有结算币种存在时才处理,否则不影响
			if (EmptyUtil.isNoEmpty(settleCurrency)) {
				DynamicObject buyCurrency = tradeBill.getDynamicObject("currency");
				String deliverWay = tradeBill.getString("deliveryway");
				isGenerate = !DeliveryWayEnum.isNonDeliverable(deliverWay)   //非无本交割
						|| !EmptyUtil.isNoEmpty(buyCurrency)  //买入币种为空
						|| settleCurrency.getLong("id") != buyCurrency.getLong("id");    //结算币种和买入币种不一致
			}
		}
		return isGenerate;
	}
}
