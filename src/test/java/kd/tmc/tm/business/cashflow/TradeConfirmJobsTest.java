/*
 * Runs confirmation (tradecfg) and its cancellation (cancelcfg) on forex forwards, swaps and
 * options, rate swaps, a forward rate agreement and a structured deposit, then reads back the cash
 * flows and business records these write. flows, records and record look rows up through the
 * trade's primary key. describe turns flows into text lines so that a whole schedule can be
 * compared in one assertion. Tests change stored fields with set before confirming, since the
 * operation reads stored data.
 */
package kd.tmc.tm.business.cashflow;

import static kd.tmc.tm.business.TestData.bill;
import static kd.tmc.tm.business.TestData.run;
import static kd.tmc.tm.business.TestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.tm.business.TestData;

/** J21: confirming trades writes their cash flows and business record; J22: cancelling the confirmation removes them. */
class TradeConfirmJobsTest {

    @BeforeEach
    void load() throws Exception {
        // Each test reloads the data, so confirmations made in one test do not carry over into
        // another.
        TestData.load("cashflow.json");
    }

    private static DynamicObject[] flows(String form, String billNo) {
        return BusinessDataServiceHelper.load("tm_cashflow", "id", new QFilter("billid", "=", bill(form, billNo).getPkValue()).toArray());
    }

    private static DynamicObject[] records(String form, String billNo) {
        return BusinessDataServiceHelper.load("tm_bizrecord", "id", new QFilter("tradeBillId", "=", bill(form, billNo).getPkValue()).toArray());
    }

    /**
     * Fails unless the trade has exactly one business record, then returns that record.
     */
    private static DynamicObject record(String form, String billNo) {
        DynamicObject[] records = records(form, billNo);
        assertEquals(1, records.length);
        return records[0];
    }

    /** "no direction amount paydate" of each flow, then "fixdate fixrate userate confirmed" of its rate rows. */
    private static List<String> describe(DynamicObject[] flows) {
        // Numbers drop trailing zeros before printing, so 7.10 prints as 7.1 and the expected
        // lines stay short.
        List<String> out = new ArrayList<>();
        for (DynamicObject flow : flows) {
            out.add(flow.getString("billno") + " " + flow.getString("cfdirection") + " " + flow.getBigDecimal("cfpayamount").stripTrailingZeros().toPlainString()
                    + " " + Values.formatDate(flow.getDate("cfpaydate")));
            for (DynamicObject row : flow.getDynamicObjectCollection("entrys")) {
                out.add("  " + Values.formatDate(row.getDate("cfratefixdate")) + " " + row.getBigDecimal("cffixrate").stripTrailingZeros().toPlainString()
                        + " " + row.getBigDecimal("cfuserate").stripTrailingZeros().toPlainString() + " " + row.getBoolean("cfisratecfg"));
            }
        }
        return out;
    }

    @Test
    void confirmingEachTradeWritesItsFlowsAndRecord() {
        String[][] trades = {{"tm_forex_forward", "FW-001"}, {"tm_forex_swaps", "SW-001"}, {"tm_forex_options", "OP-001"},
                {"tm_rateswap", "RS-001"}, {"tm_rateswap", "RS-002"}, {"tm_forwrateagree", "FRA-001"}, {"tm_structdeposit", "SD-001"}};
        // SW-001's far flows take its unadjusted far date when the adjusted one is empty
        set("tm_forex_swaps", "SW-001", "adjustsettledate_far", null);
        // Each confirmation must succeed and move its trade to status D, and every flow written
        // must point at that trade's single record.
        for (String[] trade : trades) {
            assertTrue(run("tradecfg", trade[0], trade[1]).isSuccess(), trade[1]);
            assertEquals("D", bill(trade[0], trade[1]).getString("billstatus"));
            for (DynamicObject flow : flows(trade[0], trade[1])) {
                assertEquals(record(trade[0], trade[1]).getPkValue(), flow.get("cfbizrecordid"));
            }
        }
        assertEquals(Arrays.asList("1 buy 100000 2026-06-30", "  2026-06-30 7.1 7.1 true", "1 sell -710000 2026-06-30", "  2026-06-30 7.1 7.1 true"),
                describe(flows("tm_forex_forward", "FW-001")));
        // The swap's far legs reverse the near ones at the far rate: 100000 × 7.15 = 715000 comes
        // back on the sell side.
        assertEquals(Arrays.asList("1 buy 100000 2026-03-04", "  2026-03-04 7.1 7.1 true", "2 buy -100000 2026-09-04", "  2026-09-04 7.15 7.15 true",
                "1 sell -710000 2026-03-04", "  2026-03-04 7.1 7.1 true", "2 sell 715000 2026-09-04", "  2026-09-04 7.15 7.15 true"),
                describe(flows("tm_forex_swaps", "SW-001")));
        // The option's second flow, a sell of 3000, has no rate rows.
        assertEquals(Arrays.asList("1 buy 100000 2026-09-30", "  2026-09-30 7.2 7.2 true", "1 sell -720000 2026-09-30", "  2026-09-30 7.2 7.2 true",
                "2 sell -3000 2026-03-05"), describe(flows("tm_forex_options", "OP-001")));
        // Here the fixing date and the rate used differ from the flow's own, and the rate is not
        // yet confirmed.
        assertEquals(Arrays.asList("1 buy 2497.24 2026-06-01", "  2026-05-30 3 3.5 false"), describe(flows("tm_forwrateagree", "FRA-001")));
        assertEquals(Arrays.asList("1 buy -1000000 2026-01-05", "2 sell 90082.19 2029-01-05", "  2028-12-29 3 3 false", "3 sell 1000000 2029-01-05"),
                describe(flows("tm_structdeposit", "SD-001")));
        // The pay leg: the principal received at the start, two half-year fixed coupons (ACT/360),
        // the principal paid back; the receive leg: the principal paid at the start, four floating
        // quarters at the index's rate, the principal received back.
        List<String> swap = describe(flows("tm_rateswap", "RS-001"));
        // Pay leg: 1 principal line, 2 coupons of two lines each and 1 principal line make 6.
        // Receive leg: 1 + 4 × 2 + 1 = 10. Together that is 16.
        assertEquals(16, swap.size());
        // The first fixed coupon is 1000000 × 3.5% × 184/360 = 17888.89, counting 184 days from
        // 2026-03-02 to 2026-09-02.
        assertEquals(Arrays.asList("1 buy 1000000 2026-03-02", "2 buy -17888.89 2026-09-02", "  2026-03-02 3.5 3.5 true"), swap.subList(0, 3));
        // The first floating quarter pays 7100000 × 2% × 92/365 = 35791.78 for the 92 days to
        // 2026-06-02, and its rate is not confirmed.
        assertEquals(Arrays.asList("1 sell -7100000 2026-03-02", "2 sell 35791.78 2026-06-02", "  2026-03-02 2 2 false"), swap.subList(6, 9));
        assertEquals("6 sell 7100000 2027-03-02", swap.get(15));
        // An ACT/ACT leg: a 44-day front stub, then 261 days of 2027 over 365 and 61 of 2028 over 366.
        assertEquals(Arrays.asList("1 buy -15068.49 2027-04-15", "  2027-03-02 2.5 2.5 true", "2 buy -110216.89 2028-03-02"),
                describe(flows("tm_rateswap", "RS-002")).subList(0, 3));
        // FW-001 has no adjusted delivery date, as a trade pushed from a note.
        assertEquals("2026-06-30", Values.formatDate(record("tm_forex_forward", "FW-001").getDate("bizDate")));
        // The swap's record takes the far date, the far rate and the buy amount.
        DynamicObject record = record("tm_forex_swaps", "SW-001");
        assertEquals("2026-09-04 7.15 100000", Values.formatDate(record.getDate("bizDate")) + " "
                + record.getBigDecimal("exRate").stripTrailingZeros().toPlainString() + " " + record.getBigDecimal("restAmt").stripTrailingZeros().toPlainString());
    }

    @Test
    void cancellingTheConfirmationRemovesFlowsAndRecord() {
        // Confirming first gives the cancellation flows and a record to remove; the cancellation
        // leaves the trade at status C.
        run("tradecfg", "tm_forex_forward", "FW-001");
        assertTrue(run("cancelcfg", "tm_forex_forward", "FW-001").isSuccess());
        assertEquals("C", bill("tm_forex_forward", "FW-001").getString("billstatus"));
        assertEquals(0, records("tm_forex_forward", "FW-001").length + flows("tm_forex_forward", "FW-001").length);
        // A second confirmation after the cancel builds new flows, which are tied to the new
        // record.
        assertTrue(run("tradecfg", "tm_forex_forward", "FW-001").isSuccess());
        DynamicObject[] flows = flows("tm_forex_forward", "FW-001");
        assertEquals(2, flows.length);
        assertEquals(record("tm_forex_forward", "FW-001").getPkValue(), flows[0].get("cfbizrecordid"));
    }

    @Test
    void nonDeliverableForwardSettledInOneOfItsCurrenciesBuildsOnlyThatLeg() {
        set("tm_forex_forward", "FW-001", "deliveryway", "non_deliverable");
        set("tm_forex_forward", "FW-001", "settlecurrency", 1L);
        // With non-deliverable settlement and a settlement currency set, only the sell leg is
        // built.
        run("tradecfg", "tm_forex_forward", "FW-001");
        DynamicObject[] flows = flows("tm_forex_forward", "FW-001");
        assertEquals(1, flows.length);
        assertEquals("sell", flows[0].getString("cfdirection"));
        // A deliverable forward with a settlement currency still builds both legs.
        set("tm_forex_forward", "FW-002", "settlecurrency", 1L);
        set("tm_forex_forward", "FW-002", "billstatus", "C");
        // FW-002 is first put at status C, the status a cancelled confirmation leaves, so that it
        // can be confirmed.
        run("tradecfg", "tm_forex_forward", "FW-002");
        assertEquals(2, flows("tm_forex_forward", "FW-002").length);
    }

    @Test
    void depositWithConfirmedRateKeepsItsFlowsThroughCancelAndConfirmation() {
        // Confirm, then mark flow 2's rate as confirmed at 2.2 and store it, before cancelling and
        // confirming again.
        run("tradecfg", "tm_structdeposit", "SD-001");
        DynamicObject[] flows = flows("tm_structdeposit", "SD-001");
        for (DynamicObject flow : flows) {
            if ("2".equals(flow.getString("billno"))) {
                flow.getDynamicObjectCollection("entrys").get(0).set("cfisratecfg", true);
                flow.getDynamicObjectCollection("entrys").get(0).set("cfuserate", new BigDecimal("2.2"));
                SaveServiceHelper.update(flow);
            }
        }
        assertTrue(run("cancelcfg", "tm_structdeposit", "SD-001").isSuccess());
        assertTrue(run("tradecfg", "tm_structdeposit", "SD-001").isSuccess());
        DynamicObject[] kept = flows("tm_structdeposit", "SD-001");
        // All three flows survive the cancel and the new confirmation: the first keeps its id and
        // is relinked to the record made by the second confirmation.
        assertEquals(3, kept.length);
        assertEquals(flows[0].getPkValue(), kept[0].getPkValue());
        assertEquals(record("tm_structdeposit", "SD-001").getPkValue(), kept[0].get("cfbizrecordid"));
    }
}
