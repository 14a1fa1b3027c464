/*
 * Stand-in for the treasury base library's market data helper: reads prices from the rows of the
 * stand-in price form md_markprice (hook target, date, price) instead of the market data service,
 * and discount factors from the flat rate of a row of the stand-in form md_market.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MarketDataHelper {

    /** The price of the hook target on the date: its latest price row on or before it, or null. */
    public static BigDecimal getMarkPrice(String hookMark, Date date) {
        QFilter filter = new QFilter("hookmark", "=", hookMark).and("pricedate", "<=", date);
        DynamicObjectCollection rows = QueryServiceHelper.query("md_markprice", "price", filter.toArray(), "pricedate desc", 1);
        return rows.isEmpty() ? null : (BigDecimal) rows.get(0).get("price");
    }

    /**
     * The discount factors of the market (a row of the stand-in form md_market: a flat zero rate
     * in percent, continuously compounded) at the dates, seen from the refer date:
     * exp(-rate / 100 * days / 365), and 1 for a date on or before the refer date.
     */
    public static Map<Date, BigDecimal> getDiscfactor(Object curve, Date referDate, DynamicObject priceRule, Long marketId, Date... dates) {
        DynamicObject market = BusinessDataServiceHelper.loadSingle(marketId, "md_market");
        if (market == null) {
            throw new KDBizException(ResManager.loadKDString("折现市场不存在。", "", ""));
        }
        double rate = market.getBigDecimal("rate").doubleValue() / 100;
        Map<Date, BigDecimal> factors = new HashMap<>();
        for (Date date : dates) {
            double days = Math.max(0, Math.round((date.getTime() - referDate.getTime()) / 86400000.0));
            factors.put(date, BigDecimal.valueOf(Math.exp(-rate * days / 365)).setScale(10, RoundingMode.HALF_UP));
        }
        return factors;
    }
}
