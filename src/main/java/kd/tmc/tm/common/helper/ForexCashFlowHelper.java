/*
 * Cash-flow amounts of the forex trades.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ForexCashFlowHelper {

    /**
     * The net settlement of a non-deliverable forward on the amount (in the buy currency): the
     * amount times the fixing rate less the contract rate, in the quote's second currency, paid to
     * a buyer when the fixing rate is higher (negated for a sell trade). When the trade settles in
     * the quote's first currency it is divided by the fixing rate (scale 10, half up).
     */
    public static BigDecimal calcPayAmount_fwd(DynamicObject tradeBill, BigDecimal amount, BigDecimal fixRate, BigDecimal useRate) {
        BigDecimal amt = amount.multiply(fixRate.subtract(useRate));
        if (TradeDirectionEnum.sell.getValue().equals(tradeBill.getString("tradedirect"))) {
            amt = amt.negate();
        }
        DynamicObject settleCurrency = tradeBill.getDynamicObject("settlecurrency");
        String fxquote = tradeBill.getString("fxquote");
        if (settleCurrency != null && EmptyUtil.isNoEmpty(fxquote) && EmptyUtil.isNoEmpty(fixRate)
                && settleCurrency.getString("number").equals(fxquote.split("/")[0])) {
            amt = amt.divide(fixRate, 10, RoundingMode.HALF_UP);
        }
        return amt;
    }
}
