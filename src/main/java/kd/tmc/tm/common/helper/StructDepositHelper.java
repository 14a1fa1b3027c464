/*
 * Predictions of a structured deposit from its price zones (zone rows: lower bound pricex, upper
 * bound pricey, the rate zonerate paid when the price ends in the zone, obstacle for a barrier
 * zone), its observation rows and the market price of its hook target (hookmark). The first zone
 * has no lower bound and the last none above.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.MarketDataHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;

public class StructDepositHelper {

    /** Whether today is one of the deposit's observation days. */
    public static boolean isObsTotalPredictRate(ModelAgent modelAgent) {
        Date today = TcDateUtils.getCurrentDate();
        for (DynamicObject observe : modelAgent.getDataEntity().getDynamicObjectCollection("observe")) {
            Date obsDate = TcDateUtils.truncateDate(observe.getDate("obsdate"));
            if (obsDate != null && obsDate.compareTo(today) == 0) {
                return true;
            }
        }
        return false;
    }

    /** The predicted rate: that of the zone the hook target's price lies in today. */
    public static BigDecimal callTotalPredictResult(ModelAgent modelAgent) {
        DynamicObject bill = modelAgent.getDataEntity();
        return rateOf(bill, MarketDataHelper.getMarkPrice(bill.getString("hookmark"), TcDateUtils.getCurrentDate()));
    }

    /**
     * The predicted mark, the hook target's price (today's, or on the rate fix date when onFixDate),
     * and the rate of its zone. Without a price the mark stays as it was.
     */
    public static BigDecimal[] callBreakPredictResult(ModelAgent modelAgent, boolean onFixDate) {
        DynamicObject bill = modelAgent.getDataEntity();
        Date date = TcDateUtils.getCurrentDate();
        if (onFixDate) {
            date = EmptyUtil.isEmpty(bill.getDate("lastobsdate")) ? bill.getDate("firstobsdate") : bill.getDate("lastobsdate");
        }
        BigDecimal price = MarketDataHelper.getMarkPrice(bill.getString("hookmark"), date);
        BigDecimal mark = price == null ? bill.getBigDecimal("predictmark") : price;
        return new BigDecimal[]{mark, rateOf(bill, price)};
    }

    /** Whether the mark lies in a barrier zone. */
    public static boolean isBreakRateObstacle(ModelAgent modelAgent, BigDecimal mark) {
        DynamicObject zone = zoneOf(modelAgent.getDataEntity(), mark);
        return zone != null && zone.getBoolean("obstacle");
    }

    /** The rate of the price's zone; the deposit's own rate when there is no price or zone. */
    private static BigDecimal rateOf(DynamicObject bill, BigDecimal price) {
        DynamicObject zone = zoneOf(bill, price);
        return zone == null ? bill.getBigDecimal("rate") : zone.getBigDecimal("zonerate");
    }

    private static DynamicObject zoneOf(DynamicObject bill, BigDecimal price) {
        DynamicObjectCollection zones = bill.getDynamicObjectCollection("zone");
        for (int i = 0; price != null && i < zones.size(); i++) {
            DynamicObject zone = zones.get(i);
            boolean aboveLower = i == 0 || price.compareTo(zone.getBigDecimal("pricex")) >= 0;
            boolean belowUpper = i == zones.size() - 1 || price.compareTo(zone.getBigDecimal("pricey")) < 0;
            if (aboveLower && belowUpper) {
                return zone;
            }
        }
        return null;
    }
}
