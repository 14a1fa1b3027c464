/*
 * Helpers of the forex trade bills.
 */
package kd.tmc.tm.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;

public class ForexHelper {

    /**
     * The statuses of the trade bills that are left out when a request note's pushed amounts are
     * written back (and checked against the note). No status is left out: every trade bill made
     * from a note row counts, whatever its status.
     */
    public static List<String> getRequetsNoteWbExcludeStatus() {
        return new ArrayList<>();
    }

    /**
     * The quote of the pair in the quote definition on the date. Without a quote it gives the pair
     * as asked with no prices, so that callers keep the values they hold. No extension replaces
     * the lookup here.
     */
    public static ForexQuoteInfo queryFQAndSupportSecondDev(Long fqId, String pair, Date date, Object unused) {
        ForexQuoteInfo info = MarketDataServiceHelper.getForexQuoteInfoWithoutThrow(fqId, pair, date, unused);
        return info != null ? info : new ForexQuoteInfo(pair, null, null, null);
    }
}
