/*
 * Stand-in for the market data service's forex quotes. Instead of the market data application it
 * reads the rows of a stand-in quote form: md_forexquote is a forex quote definition (the one a
 * pricing rule names), and each row of its entry is the quote of one pair on one date. A pair is
 * found as written or the other way round; the latest quote on or before the date counts (the
 * latest of all when no date is given).
 */
package kd.tmc.fbp.common.helper.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;

public class MarketDataServiceHelper {

    /** The quote of the pair ("AAA/BBB") in the quote definition fqId on the date; throws when there is none. */
    public static ForexQuoteInfo getForexQuoteInfo(Long fqId, String pair, Date date, Object unused) {
        DynamicObject definition = BusinessDataServiceHelper.loadSingle(fqId, "md_forexquote");
        String[] codes = pair.split("/");
        String reverse = codes.length == 2 ? codes[1] + "/" + codes[0] : pair;
        DynamicObject found = null;
        if (definition != null) {
            for (DynamicObject row : definition.getDynamicObjectCollection("entryentity")) {
                Date quoteDate = row.getDate("quotedate");
                boolean samePair = pair.equals(row.getString("fxquote")) || reverse.equals(row.getString("fxquote"));
                boolean inTime = date == null || quoteDate == null || !quoteDate.after(date);
                if (samePair && inTime && (found == null || later(quoteDate, found.getDate("quotedate")))) {
                    found = row;
                }
            }
        }
        if (found == null) {
            throw new KDBizException(ResManager.loadKDString("外汇报价中没有货币对“%s”的报价。", "", "", pair));
        }
        return new ForexQuoteInfo(found.getString("fxquote"), found.getBigDecimal("buyprice"), found.getBigDecimal("sellprice"),
                found.getBigDecimal("middleprice"));
    }

    /** The same quote, or null when there is none. */
    public static ForexQuoteInfo getForexQuoteInfoWithoutThrow(Long fqId, String pair, Date date, Object unused) {
        try {
            return getForexQuoteInfo(fqId, pair, date, unused);
        } catch (KDBizException e) {
            return null;
        }
    }

    private static boolean later(Date a, Date b) {
        return b == null || (a != null && a.after(b));
    }
}
