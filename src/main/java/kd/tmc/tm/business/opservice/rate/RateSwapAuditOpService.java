/*
 * Fills in the profit-and-loss fields of a rate swap bill when it is audited, looking up forex
 * quotes through ForexHelper under the bill's price rule. For each bill, process copies the start
 * date and received currency into the settle date and P&L currency. For a currency swap with
 * actual initial exchange it then sets the spot rate, then the P&L amount, then that amount in
 * base currency; each step reads fields the step before it wrote. Voucher P&L is always computed
 * last, or cleared.
 */
package kd.tmc.tm.business.opservice.rate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.SwapExchangeType;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.ForexHelper;

public class RateSwapAuditOpService extends AbstractTmcBizOppService {

	/**
	 * Every field read or written below must be listed here so that it is loaded into the bills
	 * passed to process.
	 */
	@Override
	public List<String> getSelector() {

		List<String> selector = super.getSelector();

		selector.add("basecurrency");
		selector.add("plcurrency");
		selector.add("startdate");
		selector.add("currency");
		selector.add("reccurrency");
		selector.add("pricerule");
		selector.add("initpriextype");
		selector.add("reclocalfq");
		selector.add("reclocalexrate");
		selector.add("paylocalfq");
		selector.add("paylocalexrate");
		selector.add("voucherpl");
		selector.add("initexamount");
		selector.add("recinitexamount");
		selector.add("bizdate");
		selector.add("rateswaptype");
		selector.add("initpriextype");
		selector.add("buysettledate");
		selector.add("fxquote");
		selector.add("spotrate");
		selector.add("basefq");
		selector.add("baseexrate");
		selector.add("baseplamt");
		selector.add("plamt");
		selector.add("settledate");
		return selector;
	}

	/**
	 * Bills are handled one at a time and only their fields are changed; nothing here saves them.
	 */
	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject bill : dataEntities) {
			setplinfo(bill);
		}
	}

	private void setplinfo(DynamicObject bill) {
		// plcurrency must be set before setSpotRate and setPlAmt run, because both read it to
		// choose the conversion direction.
		bill.set("buysettledate", bill.get("startdate"));
		bill.set("plcurrency", bill.get("reccurrency"));
		String swapType = bill.getString("rateswaptype");
		String initpriexType = bill.getString("initpriextype");
		if (SwapTypeEnum.currency.getValue().equals(swapType)
				&& SwapExchangeType.Actual.getValue().equals(initpriexType)) {
			// The order matters: setSpotRate stores fxquote and spotrate, which setPlAmt (called
			// from setBasePlInfo) needs to compute plamt.
			setSpotRate(bill);
			setBasePlInfo(bill);
		}
		calVoucherPl(bill);
	}

	/**
	 * 是否显示凭证损益信息
	 *
	 * @param bill 单据数据包
	 */
	private boolean isShowVoucherPlPanel(DynamicObject bill) {
		DynamicObject priceRule = bill.getDynamicObject("pricerule");
		DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
		DynamicObject payCurrency = bill.getDynamicObject("currency");
		DynamicObject recCurrency = bill.getDynamicObject("reccurrency");
		// A missing price rule or currency means no quote can be looked up, so the panel stays
		// hidden and calVoucherPl clears the voucher fields.
		if (EmptyUtil.isAnyoneEmpty(priceRule, baseCurrency, payCurrency, recCurrency)) {
			return false;
		}
		String swapType = bill.getString("rateswaptype");
		String initpriexType = bill.getString("initpriextype");
		long payCurrencyId = payCurrency.getLong("id");
		long recCurrencyId = recCurrency.getLong("id");
		long baseCurrencyId = baseCurrency.getLong("id");
		// True only for a currency swap with actual initial exchange where neither the currency
		// nor the received currency is the base currency, since a leg already in base currency
		// needs no conversion.
		return SwapTypeEnum.currency.getValue().equals(swapType)
				&& SwapExchangeType.Actual.getValue().equals(initpriexType)
				&& payCurrencyId != baseCurrencyId && recCurrencyId != baseCurrencyId;
	}

	/**
	 * 计算凭证损益
	 */
	private void calVoucherPl(DynamicObject bill) {
		DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
		if (isShowVoucherPlPanel(bill)) {
			setVoucherPl(bill, baseCurrency);
		} else {
			// Quote fields are reset to an empty string and the rates and P&L to zero, so an
			// earlier value never stays on a bill that no longer qualifies.
			bill.set("reclocalfq", "");
			bill.set("reclocalexrate", BigDecimal.ZERO);
			bill.set("paylocalfq", "");
			bill.set("paylocalexrate", BigDecimal.ZERO);
			bill.set("voucherpl", BigDecimal.ZERO);
		}
	}

	/**
	 * 设置凭证损益
	 */
	private void setVoucherPl(DynamicObject bill, DynamicObject baseCurrency) {
		BigDecimal recAmt = bill.getBigDecimal("initexamount");
		BigDecimal payAmt = bill.getBigDecimal("recinitexamount");
		// Only the size of this amount is used; the result is the converted initexamount minus the
		// converted recinitexamount.
		payAmt = payAmt.abs();
		DynamicObject recCurrency = bill.getDynamicObject("currency");
		DynamicObject payCurrency = bill.getDynamicObject("reccurrency");
		String recCurrencyNumber = recCurrency.getString("number");
		String payCurrencyNumber = payCurrency.getString("number");
		Date bizDate = bill.getDate("bizdate");
		DynamicObject priceRule = bill.getDynamicObject("pricerule");
		// Each leg is quoted against the base currency at bizdate.
		ForexQuoteInfo recCurFqInfo = ForexHelper.queryFQAndSupportSecondDev(priceRule.getLong("forexquote.id"),
				recCurrencyNumber + "/" + baseCurrency.getString("number"), bizDate, null);
		ForexQuoteInfo payCurFqInfo = ForexHelper.queryFQAndSupportSecondDev(priceRule.getLong("forexquote.id"),
				payCurrencyNumber + "/" + baseCurrency.getString("number"), bizDate, null);
		// When both returned quotes match the stored ones and neither has any price, the stored
		// rates and voucherpl are kept as they are.
		if (recCurFqInfo.getFxquote().equals(bill.get("reclocalfq"))
				&& EmptyUtil.isEmpty(recCurFqInfo.getBuyPrice())
				&& EmptyUtil.isEmpty(recCurFqInfo.getSellPrice())
				&& EmptyUtil.isEmpty(recCurFqInfo.getMiddleprice())
				&& payCurFqInfo.getFxquote().equals(bill.get("paylocalfq"))
				&& EmptyUtil.isEmpty(payCurFqInfo.getBuyPrice())
				&& EmptyUtil.isEmpty(payCurFqInfo.getSellPrice())
				&& EmptyUtil.isEmpty(payCurFqInfo.getMiddleprice())) {
			return;
        }
		BigDecimal recExRate;
		BigDecimal recExAmt;
		String recCurFxQuote = recCurFqInfo.getFxquote();
		// The returned pair may be in either order. For example, if the leg currency is USD and
		// the quote is USD/CNY with buy 7, then 100 becomes 700; if the quote is CNY/USD with sell
		// 0.14, then 100 divided by 0.14 gives 714.2857142857 (scale 10, rounding mode half
		// up).
		if (recCurrencyNumber.equals(recCurFxQuote.split("/")[0])) {
			recExRate = recCurFqInfo.getBuyPrice();
			recExAmt = recAmt.multiply(recExRate);
		} else {
			recExRate = recCurFqInfo.getSellPrice();
			// An empty sell price gives zero instead of a division by zero.
			recExAmt = EmptyUtil.isEmpty(recExRate)
					? BigDecimal.ZERO
					: recAmt.divide(recExRate, 10, RoundingMode.HALF_UP);
		}
		BigDecimal payExRate;
		BigDecimal payExAmt;
		String payCurFxQuote = payCurFqInfo.getFxquote();
		if (payCurrencyNumber.equals(payCurFxQuote.split("/")[0])) {
			payExRate = payCurFqInfo.getBuyPrice();
			payExAmt = payAmt.multiply(payExRate);
		} else {
			payExRate = payCurFqInfo.getSellPrice();
			payExAmt = EmptyUtil.isEmpty(payExRate)
					? BigDecimal.ZERO
					: payAmt.divide(payExRate, 10, RoundingMode.HALF_UP);
		}
		bill.set("reclocalexrate", recExRate);
		bill.set("paylocalexrate", payExRate);
		bill.set("reclocalfq", recCurFxQuote);
		bill.set("paylocalfq", payCurFxQuote);
		// voucherpl is the received leg minus the paid leg, both in base currency.
		bill.set("voucherpl", recExAmt.subtract(payExAmt));
	}

	/**
	 * 设置损益金额
	 *
	 * @param bill 单据数据包
	 */
	private void setPlAmt(DynamicObject bill) {
		BigDecimal amtPay = bill.getBigDecimal("initexamount");
		BigDecimal amtRec = bill.getBigDecimal("recinitexamount");
		DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
		DynamicObject payCurrency = bill.getDynamicObject("currency");
		String fxquote = bill.getString("fxquote");
		BigDecimal spotrate = bill.getBigDecimal("spotrate");
		// If any input is missing, plamt is not written, so setBasePlInfo goes on to read whatever
		// plamt the bill already holds.
		if (EmptyUtil.isAnyoneEmpty(spotrate, plCurrency, payCurrency, amtPay, amtRec)) {
			return;
		}
		// The leg that is not already in the P&L currency is converted with spotrate. The amount
		// is divided when the P&L currency is first in fxquote and multiplied otherwise. For
		// example, with fxquote USD/CNY, rate 7 and P&L currency USD, 700 becomes 100.0000000000.
		if (plCurrency.getLong("id") == payCurrency.getLong("id")) {
			if (plCurrency.getString("number").equals(fxquote.split("/")[0])) {
				amtRec = EmptyUtil.isEmpty(spotrate)
						? BigDecimal.ZERO
						: amtRec.divide(spotrate, 10, RoundingMode.HALF_UP);
			} else {
				amtRec = amtRec.multiply(spotrate);
			}

		} else {
			if (plCurrency.getString("number").equals(fxquote.split("/")[0])) {
				amtPay = EmptyUtil.isEmpty(spotrate)
						? BigDecimal.ZERO
						: amtPay.divide(spotrate, 10, RoundingMode.HALF_UP);
			} else {
				amtPay = amtPay.multiply(spotrate);
			}
		}

		// plamt is the plain sum of both legs in the P&L currency, so any sign on recinitexamount
		// carries through to it.
		bill.set("plamt", amtRec.add(amtPay));

	}

	/**
	 * 设置本位币损益金额
	 *
	 * @param bill 单据数据包
	 */
	private void setBasePlInfo(DynamicObject bill) {
		// Must run first: the conversion below reads the plamt it writes.
		setPlAmt(bill);
		DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
		DynamicObject baseCurrency = bill.getDynamicObject("basecurrency");
		if (EmptyUtil.isAnyoneEmpty(plCurrency, baseCurrency)) {
			bill.set("basefq", null);
			bill.set("baseexrate", null);
			bill.set("baseplamt", null);
			return;
		}

		// When the P&L currency already is the base currency, the base fields are cleared instead
		// of holding a 1:1 copy.
		if (plCurrency.getLong("id") != baseCurrency.getLong("id")) {
			// 交易币别转本位币
			DynamicObject priceRule = bill.getDynamicObject("pricerule");
			if (EmptyUtil.isEmpty(priceRule)) {
				bill.set("basefq", null);
				bill.set("baseexrate", null);
				bill.set("baseplamt", null);
				return;
			}
			if (EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))) {
				throw new TmcBizException(TmcErrorCode.COMMON,
						new Object[] {ResManager.loadKDString("该定价规则没有设置外汇报价。", "RateSwapAuditOpService_0",
								"tmc-tm-business", new Object[0])});
			}
			// The pair is requested as base/P&L currency and quoted at the buy settle date that
			// setplinfo copied from the start date, rather than at bizdate.
			String pair = baseCurrency.getString("number") + "/" + plCurrency.getString("number");
			Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
			Date settleDate = bill.getDate("buysettledate");
			ForexQuoteInfo fqInfo =
					ForexHelper.queryFQAndSupportSecondDev(fqId, pair, settleDate, null);
			// As in the other lookups, a matching quote with no prices leaves the stored base rate
			// and amount alone.
			if (fqInfo.getFxquote().equals(bill.get("basefq"))
					&& EmptyUtil.isEmpty(fqInfo.getBuyPrice())
					&& EmptyUtil.isEmpty(fqInfo.getSellPrice())
					&& EmptyUtil.isEmpty(fqInfo.getMiddleprice())) {
				return;
			}
			bill.set("basefq", fqInfo.getFxquote());

			BigDecimal amt_pl = bill.getBigDecimal("plamt");
			BigDecimal baseExrate, baseAmt; // 本位币汇率,金额
			// Same rule as the voucher legs: multiply by the buy price when the P&L currency leads
			// the returned pair, otherwise divide by the sell price, or give zero if it is empty.
			if (plCurrency.getString("number").equals(fqInfo.getFxquote().split("/")[0])) {
				baseExrate = fqInfo.getBuyPrice();
				baseAmt = amt_pl.multiply(baseExrate);
			} else {
				baseExrate = fqInfo.getSellPrice();
				baseAmt = EmptyUtil.isEmpty(baseExrate)
						? BigDecimal.ZERO
						: amt_pl.divide(baseExrate, 10, RoundingMode.HALF_UP);
			}
			bill.set("baseexrate", baseExrate);
			bill.set("baseplamt", baseAmt);

		} else {
			bill.set("basefq", null);
			bill.set("baseexrate", null);
			bill.set("baseplamt", null);
		}
	}

	/**
	 * 设置即期汇率
	 *
	 * @param bill 单据数据包
	 */
	private void setSpotRate(DynamicObject bill) {
		DynamicObject currency = bill.getDynamicObject("currency");// 收入币别
		DynamicObject recCurrency = bill.getDynamicObject("reccurrency");// 付出币别
		DynamicObject priceRule = bill.getDynamicObject("pricerule");// 定价规则
		if (!EmptyUtil.isAnyoneEmpty(currency, recCurrency, priceRule)) {
			if (EmptyUtil.isEmpty(priceRule.getDynamicObject("forexquote"))) {
				throw new TmcBizException(TmcErrorCode.COMMON,
						new Object[] {ResManager.loadKDString("该定价规则没有设置外汇报价。", "RateSwapAuditOpService_0",
								"tmc-tm-business", new Object[0])});
			}
			Long fqId = priceRule.getDynamicObject("forexquote").getLong("id");
			String pair =
					currency.getString("number") + "/" + recCurrency.getString("number");
			// The date passed is null, unlike the dated lookups in setVoucherPl and setBasePlInfo.
			ForexQuoteInfo fqInfo = ForexHelper.queryFQAndSupportSecondDev(fqId, pair, null, null);
			if (fqInfo.getFxquote().equals(bill.get("fxquote"))
					&& EmptyUtil.isEmpty(fqInfo.getBuyPrice())
					&& EmptyUtil.isEmpty(fqInfo.getSellPrice())
					&& EmptyUtil.isEmpty(fqInfo.getMiddleprice())) {
				return;
			}
			bill.set("fxquote", fqInfo.getFxquote());
			BigDecimal spotrate;
			DynamicObject plCurrency = bill.getDynamicObject("plcurrency");
			// The sell price is used when the P&L currency leads the returned pair, and the buy
			// price in every other case, including a null plcurrency; setPlAmt then divides or
			// multiplies by this rate on the same test.
			if (plCurrency != null
					&& plCurrency.getString("number").equals(fqInfo.getFxquote().split("/")[0])) {
				spotrate = fqInfo.getSellPrice();
			} else {
				spotrate = fqInfo.getBuyPrice();
			}
			bill.set("spotrate", spotrate);
		}
	}
}
