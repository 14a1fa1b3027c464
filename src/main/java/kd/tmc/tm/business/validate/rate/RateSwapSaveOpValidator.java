/*
 * On save of a rate swap whose type is the currency swap, checks that the pricing rule's forex
 * quote can supply the rates the deal needs, turning any exception from the market data lookup
 * into an error message and a log entry. Other swap types, and bills missing either currency or
 * the pricing rule, pass without checks. The rate between the two currencies is always required;
 * when neither currency is the organization's base currency, each one is also checked against the
 * base.
 */
package kd.tmc.tm.business.validate.rate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.SwapTypeEnum;

/**
 * description: 利率掉期保存操作校验器
 * 
 */
public class RateSwapSaveOpValidator extends AbstractTmcBizOppValidator {

	private static final Log logger = LogFactory.getLog(RateSwapSaveOpValidator.class);

	@Override
	public List<String> getSelector() {
		List<String> sic = super.getSelector();
		sic.add("pricerule");
		sic.add("currency");
		sic.add("reccurrency");
		sic.add("rateswaptype");
		sic.add("org");
		return sic;
	}


	public void validate(final ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		// 循环加载单据数据包
		for (ExtendedDataEntity data : dataEntities) {
			// 交易单对象
			DynamicObject bill = data.getDataEntity();
			// 校验外汇报价
			this.checkForexQuote(data, bill);
		}
	}
	
	/* 校验外汇报价 */
	private void checkForexQuote(ExtendedDataEntity data, DynamicObject bill) {
		String swapType = bill.getString("rateswaptype");
		if(SwapTypeEnum.currency.getValue().equals(swapType)){
			// 支付币，收取币
			DynamicObject currency = bill.getDynamicObject("currency"); 
			DynamicObject recCurrency = bill.getDynamicObject("reccurrency");
			DynamicObject pricerule = bill.getDynamicObject("pricerule");
			if(EmptyUtil.isAnyoneEmpty(recCurrency,currency,pricerule)){
				return;
			}

			// 查询汇率A/B
			String pair = recCurrency.getString("number") + "/" + currency.getString("number");
			DynamicObject fqInfo = pricerule.getDynamicObject("forexquote");
			try{
				MarketDataServiceHelper.getForexQuoteInfo(fqInfo.getLong("id"), pair, null, null);
			} catch(Exception e){
				this.addErrorMessage(data, e.getMessage());
				logger.error(e);
				// A failed pair stops the remaining checks, so at most one quote error is added
				// per bill.
				return;
			}

			Long orgId = (Long) bill.getDynamicObject("org").getPkValue();
			Map<String,Long> accountingInfo = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
			// Without accounting info for the org, the base-currency pairs are not checked.
			if (EmptyUtil.isNoEmpty(accountingInfo)) {
				//基本货币
				Long baseCurrencyID = accountingInfo.get("baseCurrencyID");
				boolean isBaseCurrency = isBaseCurrency(bill,baseCurrencyID);
				if(!isBaseCurrency){
					//币种基本货币
					DynamicObject baseCurrency = BusinessDataServiceHelper.loadSingleFromCache(baseCurrencyID,
							"bd_currency", "number");
					//支付币
					String currencyPair = currency.getString("number") + "/" + baseCurrency.getString("number");
					try{
						MarketDataServiceHelper.getForexQuoteInfo(fqInfo.getLong("id"), currencyPair, null, null);
					} catch(Exception e){
						this.addErrorMessage(data, e.getMessage());
						logger.error(e);
						return;
					}
					//收取币
					String recCurrencyPair = recCurrency.getString("number") + "/" + baseCurrency.getString("number");
					try{
						MarketDataServiceHelper.getForexQuoteInfo(fqInfo.getLong("id"), recCurrencyPair, null, null);
					} catch(Exception e){
						this.addErrorMessage(data, e.getMessage());
						logger.error(e);
					}
				}
			}
		}


	}

	/**
	 * True when the base currency id matches the primary key of the pay or the receive currency;
	 * an empty id or currency makes that side false, and either match is enough to skip the extra
	 * pairs.
	 */
	protected boolean isBaseCurrency(DynamicObject bill,Long baseCurrencyID) {
		DynamicObject payCurrency = bill.getDynamicObject("currency");
		DynamicObject recCurrency = bill.getDynamicObject("reccurrency");
		return (!EmptyUtil.isAnyoneEmpty(baseCurrencyID,payCurrency) && baseCurrencyID.equals(payCurrency.getPkValue())
				|| !EmptyUtil.isAnyoneEmpty(baseCurrencyID,recCurrency) && baseCurrencyID.equals(recCurrency.getPkValue()));
	}
}
