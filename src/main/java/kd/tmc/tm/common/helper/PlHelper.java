/*
 * P&L helpers of the forex trades (tbo_plinfo rows).
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PlHelper {

    /**
     * Sets the P&L row's buy amount to its business amount (in the buy currency) and its sell amount
     * to that amount at the row's rate: multiplied when the buy currency leads the trade's quote
     * (fxquote "AAA/BBB"), else divided (scale 10, half up; zero without a rate).
     */
    public static void calcPLBuySellAmount(DynamicObject tradeBill, DynamicObject pl) {
        BigDecimal buyAmount = pl.getBigDecimal("bizrestamt");
        BigDecimal exRate = pl.getBigDecimal("exrate");
        DynamicObject buyCurrency = pl.getDynamicObject("buycurrency");
        String fxquote = tradeBill.getString("fxquote");
        boolean buyLeads = buyCurrency == null || EmptyUtil.isEmpty(fxquote)
                || buyCurrency.getString("number").equals(fxquote.split("/")[0]);
        BigDecimal sellAmount;
        if (buyLeads) {
            sellAmount = buyAmount.multiply(exRate);
        } else {
            sellAmount = EmptyUtil.isEmpty(exRate) ? BigDecimal.ZERO : buyAmount.divide(exRate, 10, RoundingMode.HALF_UP);
        }
        pl.set("buyamount", buyAmount);
        pl.set("sellamount", sellAmount);
    }
}
