/*
 * Runs submit and observe on structured deposits from cashflow.json. The price helper saves
 * md_markprice rows for a mark and a date, and prediction prints the mark, rate and stop flag that
 * observe writes. Setup moves SD-001's last observation date 30 days past today. The observe tests
 * then vary prices, observation frequency, observation rows and zones, and read the results back.
 */
package kd.tmc.tm.business.structdeposit;

import static kd.tmc.tm.business.TestData.bill;
import static kd.tmc.tm.business.TestData.messages;
import static kd.tmc.tm.business.TestData.run;
import static kd.tmc.tm.business.TestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.business.TestData;

/** J29 and J30: submitting and observing structured deposits. */
class StructDepositJobsTest {
    /**
     * JUnit makes a new instance for each test by default, so today is read once as that test
     * starts.
     */
    private final Date today = TcDateUtils.getCurrentDate();

    @BeforeEach
    void load() throws Exception {
        TestData.load("cashflow.json");
        set("tm_structdeposit", "SD-001", "lastobsdate", TcDateUtils.getNextDay(today, 30));
    }

    private static DynamicObject price(String mark, Date date, String price) {
        // The new row is returned so that a test can change its price and update it.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("md_markprice");
        row.set("hookmark", mark);
        row.set("pricedate", date);
        row.set("price", new BigDecimal(price));
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    private static String prediction(DynamicObject bill) {
        // Gives, for example, "7.45 1.5 true" for mark 7.45, rate 1.5 and a stopped observation.
        return bill.getBigDecimal("predictmark").stripTrailingZeros().toPlainString() + " "
                + bill.getBigDecimal("predictrate").stripTrailingZeros().toPlainString() + " " + bill.getBoolean("isstopobs");
    }

    @Test
    void submitRefusesADepositWithOneZone() {
        assertEquals(Arrays.asList("结构性存款区间至少需要2行。"), messages(run("submit", "tm_structdeposit", "SD-002")));
        assertEquals("A", bill("tm_structdeposit", "SD-002").getString("billstatus"));
    }

    @Test
    void submitChecksZoneBoundsBarriersObservationsAndBreakFields() {
        // A plain submit passes first. The same object is then set back to A and broken in five
        // places. The messages follow the order of the checks: row 2's y of 6.5 is below row 1's,
        // the last x is blank, no end row is a barrier, the new observation row has no date, and
        // the redeem type is empty.
        DynamicObject deposit = bill("tm_structdeposit", "SD-001");
        deposit.set("billstatus", "A");
        SaveServiceHelper.update(deposit);
        assertTrue(run("submit", "tm_structdeposit", "SD-001").isSuccess());
        deposit.set("billstatus", "A");
        DynamicObjectCollection zones = deposit.getDynamicObjectCollection("zone");
        zones.get(0).set("obstacle", false);
        zones.get(2).set("obstacle", false);
        zones.get(1).set("pricey", new BigDecimal("6.5"));
        zones.get(2).set("pricex", null);
        deposit.getDynamicObjectCollection("observe").addNew();
        deposit.set("redeemtype", "");
        SaveServiceHelper.update(deposit);
        assertEquals(Arrays.asList("第1行的y值应小于或等于下一行的y值。", "结构性存款区间最后一行的x值不能为空。",
                "连续观察时，区间的第一行或最后一行须标识为障碍。", "观察日不能为空。", "赎回方式不能为空。"),
                messages(run("submit", "tm_structdeposit", "SD-001")));
    }

    @Test
    void observingABreakDepositThatCrossedItsBarrierStopsItsObservation() {
        assertTrue(run("observe", "tm_structdeposit", "SD-001").isSuccess());
        DynamicObject deposit = bill("tm_structdeposit", "SD-001");
        // No price is added in this test, and a mark of 7.45 with a stop is expected.
        assertEquals("7.45 1.5 true", prediction(deposit));
        assertEquals(today, deposit.getDate("firstbreakdate"));
        assertEquals(today, deposit.getDate("zoneobsdate"));
    }

    @Test
    void breakDepositInsideItsZonesOrOffItsObservationDaysKeepsObserving() {
        // At 7.2 the rate is 3 and observation goes on. At 6.5 under monthly observation, with an
        // observation row only for tomorrow, the rate drops to 1.5 but observation still does not
        // stop. Adding a row for today stops it, and the second observation row is marked
        // finished.
        DynamicObject price = price("USD/CNY", today, "7.2");
        run("observe", "tm_structdeposit", "SD-001");
        assertEquals("7.2 3 false", prediction(bill("tm_structdeposit", "SD-001")));
        // Observed monthly, only an observation row of today counts; the barrier touch of a
        // day without one does not stop the observation.
        price.set("price", new BigDecimal("6.5"));
        SaveServiceHelper.update(price);
        DynamicObject deposit = bill("tm_structdeposit", "SD-001");
        deposit.set("obsfreq", "month");
        deposit.getDynamicObjectCollection("observe").addNew().set("obssystime", TcDateUtils.getNextDay(today, 1));
        SaveServiceHelper.update(deposit);
        run("observe", "tm_structdeposit", "SD-001");
        assertEquals("6.5 1.5 false", prediction(bill("tm_structdeposit", "SD-001")));
        deposit = bill("tm_structdeposit", "SD-001");
        deposit.getDynamicObjectCollection("observe").addNew().set("obssystime", today);
        SaveServiceHelper.update(deposit);
        run("observe", "tm_structdeposit", "SD-001");
        deposit = bill("tm_structdeposit", "SD-001");
        assertTrue(deposit.getBoolean("isstopobs"));
        assertTrue(deposit.getDynamicObjectCollection("observe").get(1).getBoolean("isobsfinish"));
    }

    @Test
    void totalDepositCountsObservationDaysUntilItsRateIsConfirmed() {
        DynamicObject deposit = bill("tm_structdeposit", "SD-003");
        deposit.set("lastobsdate", TcDateUtils.getNextDay(today, 30));
        // get(0) and get(1) are the two zones added below only if SD-003 starts with no zone rows.
        // Those zones meet at 600, with rates of 1.8 and 4.2.
        deposit.getDynamicObjectCollection("observe").addNew().set("obsdate", today);
        DynamicObjectCollection zones = deposit.getDynamicObjectCollection("zone");
        zones.addNew().set("pricey", new BigDecimal("600"));
        zones.get(0).set("zonerate", new BigDecimal("1.8"));
        zones.addNew().set("pricex", new BigDecimal("600"));
        zones.get(1).set("zonerate", new BigDecimal("4.2"));
        SaveServiceHelper.update(deposit);
        run("observe", "tm_structdeposit", "SD-003");
        assertEquals("1 4.2 false", prediction(bill("tm_structdeposit", "SD-003")));
        // Once its rate-adjustment flow is confirmed the deposit is only stamped.
        run("tradecfg", "tm_structdeposit", "SD-003");
        // Loads every cash flow, not just SD-003's, and flags each entry as rate-confirmed. The
        // next observe leaves the prediction unchanged.
        for (DynamicObject flow : BusinessDataServiceHelper.load("tm_cashflow", "id", null)) {
            flow.getDynamicObjectCollection("entrys").forEach(row -> row.set("cfisratecfg", true));
            SaveServiceHelper.update(flow);
        }
        run("observe", "tm_structdeposit", "SD-003");
        assertEquals("1 4.2 false", prediction(bill("tm_structdeposit", "SD-003")));
    }
}
