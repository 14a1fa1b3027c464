/*
 * Drives the push from request notes (tm_reqnote) to spot, forward and swap trades, and the save,
 * submit, audit, unaudit and delete operations on those trades. It checks both refusal messages
 * and what each operation writes back onto the note rows. row finds a note row by entry name and
 * row id, and trades finds pushed trades by note number. run works on stored bills by number,
 * while runOn executes on an object held in memory, so a test can save or submit changes that were
 * never stored, or a stale copy.
 */
package kd.tmc.tm.business.forex;

import static kd.tmc.tm.business.TestData.bill;
import static kd.tmc.tm.business.TestData.messages;
import static kd.tmc.tm.business.TestData.run;
import static kd.tmc.tm.business.TestData.assertAmount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.tm.business.TestData;

/** J13, J16-J20: pushing request notes to forex trades, and saving, submitting, auditing, unauditing and deleting trades. */
class ForexJobsTest {
    /**
     * Refusal returned when the trades of a pushed note row would exceed the row's total.
     */
    private static final String EXCEEDED = "申请单下推生成的交易单，交易金额不允许超出申请总额。";

    @BeforeEach
    void load() throws Exception {
        TestData.load("forex.json");
    }

    /**
     * Searches the named entry of the stored note for the row with that id and returns null when
     * none matches.
     */
    private static DynamicObject row(String noteNo, String entry, long rowId) {
        for (DynamicObject row : bill("tm_reqnote", noteNo).getDynamicObjectCollection(entry)) {
            if (row.getLong("id") == rowId) {
                return row;
            }
        }
        return null;
    }

    private static DynamicObject[] trades(String formId, String noteNo) {
        return BusinessDataServiceHelper.load(formId, "id", new QFilter("reqnoteno", "=", noteNo).toArray());
    }

    /**
     * The form id comes from the object's own entity type, so any trade form works here.
     */
    private static OperationResult runOn(String opKey, DynamicObject bill) {
        return OperationServiceHelper.executeOperate(opKey, bill.getDataEntityType().getName(), new DynamicObject[]{bill}, OperateOption.create());
    }

    @Test
    void pushMakesOneTradePerNoteRowAndWritesBack() {
        // Both notes go into one push; the spot note has two rows and yields two trades, and the
        // forward note yields one.
        assertTrue(run("pushtrade", "tm_reqnote", "RN-S01", "RN-F01").isSuccess());
        DynamicObject[] spots = trades("tm_forex", "RN-S01");
        assertEquals(2, spots.length);
        // Load order is not fixed, so the EUR trade is picked by its source row id.
        DynamicObject eur = spots[0].getLong("sourcebillid") == 10012L ? spots[0] : spots[1];
        assertEquals("EUR", eur.getDynamicObject("currency").getString("number"));
        assertAmount("390000", eur.getBigDecimal("sellamount"));
        assertEquals("901", eur.getDynamicObject("protecttype").getString("id"));
        assertEquals("A", eur.getString("billstatus"));
        DynamicObject[] forwards = trades("tm_forex_forward", "RN-F01");
        assertEquals(1, forwards.length);
        DynamicObject spotRow = row("RN-S01", "spotinfo", 10012L);
        // The pushed row is flagged and its whole 50000 counts as pushed, leaving nothing more to
        // push.
        assertTrue(spotRow.getBoolean("spisbizbill"));
        assertAmount("50000", spotRow.getBigDecimal("spot_pushed_amt"));
        assertAmount("0", spotRow.getBigDecimal("spot_rest_amt"));
        DynamicObject fwdRow = row("RN-F01", "forwardinfo", 10021L);
        assertTrue(fwdRow.getBoolean("foisbizbill"));
        assertAmount("200000", fwdRow.getBigDecimal("fwd_pushed_amt"));
    }

    @Test
    void pushRefusesClosedAndUnauditedNotes() {
        // One message for each refused note, in order, and neither note gets a trade.
        OperationResult result = run("pushtrade", "tm_reqnote", "RN-S02", "RN-S03");
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("该申请单已关闭，无法下推交易单。", "只能下推已审核数据。"), messages(result));
        assertEquals(0, trades("tm_forex", "RN-S02").length + trades("tm_forex", "RN-S03").length);
    }

    @Test
    void pushMakesOneSwapTradeOfANearAndFarPairThatSubmits() {
        assertTrue(run("pushtrade", "tm_reqnote", "RN-W01").isSuccess());
        DynamicObject[] swaps = trades("tm_forex_swaps", "RN-W01");
        assertEquals(1, swaps.length);
        DynamicObject swap = swaps[0];
        // The single trade is sourced from the near row 10071 and takes its far amounts from the
        // far row; 358500 / 50000 = 7.17 is its forward rate.
        assertEquals(10071L, swap.getLong("sourcebillid"));
        assertAmount("356000", swap.getBigDecimal("sellamount"));
        assertAmount("50000", swap.getBigDecimal("buyamount_far"));
        assertAmount("358500", swap.getBigDecimal("sellamount_far"));
        assertAmount("7.17", swap.getBigDecimal("forwrate"));
        assertEquals(row("RN-W01", "swapsinfo", 10072L).getDate("swsettledate"), swap.getDate("settledate_far"));
        // Submitting the swap also flags the far row as taken.
        assertTrue(runOn("submit", swap).isSuccess());
        assertTrue(row("RN-W01", "swapsinfo", 10072L).getBoolean("swisbizbill"));
    }

    @Test
    void aPushedDeliveryRangeForwardSubmitsAsItIs() {
        // The note's forward rows get an optional delivery window before the push, and the pushed
        // trade must still submit without any edit.
        TestData.set("tm_reqnote", "RN-F01", "forwardinfo", "isoptionaltraction", true);
        TestData.set("tm_reqnote", "RN-F01", "forwardinfo", "deliverystartdate", Values.parseDate("2026-05-04"));
        TestData.set("tm_reqnote", "RN-F01", "forwardinfo", "deliveryenddate", Values.parseDate("2026-06-02"));
        assertTrue(run("pushtrade", "tm_reqnote", "RN-F01").isSuccess());
        assertTrue(runOn("submit", trades("tm_forex_forward", "RN-F01")[0]).isSuccess());
    }

    @Test
    void pushingANoteAgainMakesATradeOnlyForItsFreedRow() {
        run("pushtrade", "tm_reqnote", "RN-S01");
        // Deleting the trade of row 10012 frees that row. The second push must raise no error and
        // build a trade for that row alone, leaving one trade per row.
        assertTrue(runOn("delete", BusinessDataServiceHelper.loadSingle("tm_forex", "id", new QFilter("sourcebillid", "=", 10012L).toArray())).isSuccess());
        OperationResult again = run("pushtrade", "tm_reqnote", "RN-S01");
        assertTrue(again.getAllErrorInfo().isEmpty());
        DynamicObject[] spots = trades("tm_forex", "RN-S01");
        assertEquals(2, spots.length);
        assertEquals(new HashSet<>(Arrays.asList(10011L, 10012L)), new HashSet<>(Arrays.asList(spots[0].getLong("sourcebillid"), spots[1].getLong("sourcebillid"))));
    }

    @Test
    void saveOfANewTradeFlagsItsNoteRowAndUpdatesTheAmounts() {
        // A trade entered by hand against row 10012 of RN-S01; saving it links it to the row the
        // same way a push does.
        DynamicObject trade = BusinessDataServiceHelper.newDynamicObject("tm_forex");
        trade.set("billno", "SP-201");
        trade.set("reqnoteno", "RN-S01");
        trade.set("sourcebillid", 10012L);
        trade.set("protecttype", 901L);
        trade.set("tradedirect", "buy");
        trade.set("currency", 3L);
        trade.set("sellcurrency", 1L);
        trade.set("amount", new BigDecimal("30000"));
        trade.set("sellamount", new BigDecimal("234000"));
        assertTrue(runOn("save", trade).isSuccess());
        DynamicObject noteRow = row("RN-S01", "spotinfo", 10012L);
        assertTrue(noteRow.getBoolean("spisbizbill"));
        // The row's total is 50000, so saving 30000 leaves 20000 to push, and the note's other row
        // stays free.
        assertAmount("30000", noteRow.getBigDecimal("spot_pushed_amt"));
        assertAmount("20000", noteRow.getBigDecimal("spot_rest_amt"));
        assertFalse(row("RN-S01", "spotinfo", 10011L).getBoolean("spisbizbill"));
    }

    @Test
    void saveCountsTheOtherTradesOfTheRowUpToItsAmount() {
        // The stored SP-102, together with the other trades of row 10061, exceeds the row's total,
        // and the check is reported twice.
        OperationResult result = run("save", "tm_forex", "SP-102");
        assertEquals(Arrays.asList(EXCEEDED, EXCEEDED), messages(result));
        DynamicObject trade = bill("tm_forex", "SP-102");
        // At 40000 the row sums to exactly its total: 100000 pushed and 0 left, so the other
        // trades hold 60000.
        trade.set("amount", new BigDecimal("40000"));
        trade.set("sellamount", new BigDecimal("284000"));
        assertTrue(runOn("save", trade).isSuccess());
        assertAmount("0", row("RN-S04", "spotinfo", 10061L).getBigDecimal("spot_rest_amt"));
        assertAmount("100000", row("RN-S04", "spotinfo", 10061L).getBigDecimal("spot_pushed_amt"));
    }

    @Test
    void saveRefusesCurrenciesThatDoNotFollowTheDirection() {
        DynamicObject trade = bill("tm_forex", "SP-103");
        // A sell direction with the stored currencies contradicts the note, and swapping the buy
        // and sell currencies and amounts makes it match.
        trade.set("tradedirect", "sell");
        assertEquals(Collections.singletonList("买入币种/卖出币种与关联申请单不一致，请修改。"), messages(runOn("save", trade)));
        trade.set("currency", 1L);
        trade.set("sellcurrency", 3L);
        trade.set("amount", new BigDecimal("156000"));
        trade.set("sellamount", new BigDecimal("20000"));
        assertTrue(runOn("save", trade).isSuccess());
    }

    @Test
    void submitSetsTheValidAmountsAndUpdatesTheNote() {
        // Submit moves the forward to status B, fills its valid buy and sell amounts and records
        // 100000 as pushed on note row 10051.
        assertTrue(run("submit", "tm_forex_forward", "FWD-101").isSuccess());
        DynamicObject trade = bill("tm_forex_forward", "FWD-101");
        assertEquals("B", trade.getString("billstatus"));
        assertAmount("100000", trade.getBigDecimal("validbuyamt"));
        assertAmount("712000", trade.getBigDecimal("validsellamt"));
        DynamicObject noteRow = row("RN-F02", "forwardinfo", 10051L);
        assertEquals("USD", noteRow.getDynamicObject("fwd_currency").getString("number"));
        assertAmount("100000", noteRow.getBigDecimal("fwd_pushed_amt"));
    }

    @Test
    void submitRefusesAForwardDeliveredBeforeTheSpotDateOrOnAHoliday() {
        // One message for each refused bill, and FWD-102 stays at status A.
        OperationResult result = run("submit", "tm_forex_forward", "FWD-102", "FWD-103");
        assertEquals(Arrays.asList("“交割日”不在选择的日历范围内，请更新日历或重新选择日历。", "请按要求录入交割日。"), messages(result));
        assertEquals("A", bill("tm_forex_forward", "FWD-102").getString("billstatus"));
        // The spot date of a deal on 2026-04-30 comes two working days later, after the May holidays.
        DynamicObject trade = bill("tm_forex_forward", "FWD-102");
        trade.set("bizdate", "2026-04-30");
        trade.set("settledate", "2026-05-07");
        // A settlement on 2026-05-07 is still refused and 2026-05-08 is accepted, which pins the
        // earliest date allowed for this deal.
        assertEquals(Collections.singletonList("请按要求录入交割日。"), messages(runOn("submit", trade)));
        trade.set("settledate", "2026-05-08");
        assertTrue(runOn("submit", trade).isSuccess());
    }

    @Test
    void submitRefusesABillChangedSinceItWasLoaded() {
        // Two copies of the same bill: storing a change through one makes the other stale, and
        // submitting the stale copy is refused.
        DynamicObject loaded = bill("tm_forex_forward", "FWD-101");
        DynamicObject stored = bill("tm_forex_forward", "FWD-101");
        stored.set("abandoned", true);
        SaveServiceHelper.update(stored);
        assertEquals(Collections.singletonList("该单据的数据已发生变化，请刷新后再试。"), messages(runOn("submit", loaded)));
    }

    @Test
    void auditChecksClosedNotesAndLinkedCombinations() {
        // Three trades yield two refusals, FWD-104 still reaches status C, and FWD-105 stays at B.
        OperationResult result = run("audit", "tm_forex_forward", "FWD-104", "FWD-105", "FWD-106");
        assertEquals(Arrays.asList("该交易单关联的上游申请单已关闭，无法执行后续操作。", "该交易单联动生成的组合交易单未提交，不允许审核。"), messages(result));
        assertEquals("C", bill("tm_forex_forward", "FWD-104").getString("billstatus"));
        assertEquals("B", bill("tm_forex_forward", "FWD-105").getString("billstatus"));
    }

    @Test
    void unauditRefusesATradeOfASubmittedCombination() {
        // A single refusal names combination CT-002, and the status checks show where each of the
        // two trades ends.
        OperationResult result = run("unaudit", "tm_forex_forward", "FWD-107", "FWD-108");
        assertEquals(Collections.singletonList("该交易在组合交易“CT-002”中被引用，不能撤销/反审核。"), messages(result));
        assertEquals("A", bill("tm_forex_forward", "FWD-107").getString("billstatus"));
        assertEquals("C", bill("tm_forex_forward", "FWD-108").getString("billstatus"));
    }

    @Test
    void deleteFreesTheNoteRowAndUpdatesItsAmounts() {
        // Deleting SP-103 removes it and frees row 10062: the flag is cleared, nothing counts as
        // pushed, and the whole 20000 is left.
        assertTrue(run("delete", "tm_forex", "SP-103").isSuccess());
        assertNull(bill("tm_forex", "SP-103"));
        DynamicObject noteRow = row("RN-S04", "spotinfo", 10062L);
        assertFalse(noteRow.getBoolean("spisbizbill"));
        assertAmount("0", noteRow.getBigDecimal("spot_pushed_amt"));
        assertAmount("20000", noteRow.getBigDecimal("spot_rest_amt"));
    }

    @Test
    void deletingATradeWhoseCombinedNoteIsGoneDeletesIt() {
        // Once the trade is marked as coming from a combined note, it is still deleted when that
        // note cannot be found.
        TestData.set("tm_forex", "SP-103", "source", "tm_combreqnote");
        assertTrue(run("delete", "tm_forex", "SP-103").isSuccess());
        assertNull(bill("tm_forex", "SP-103"));
    }

    @Test
    void deletingOneOfTwoTradesOfARowKeepsTheRowTaken() {
        // The row keeps its flag while another trade still holds part of it; removing SP-101
        // leaves 50000 pushed and 50000 to push.
        assertTrue(run("delete", "tm_forex", "SP-101").isSuccess());
        DynamicObject noteRow = row("RN-S04", "spotinfo", 10061L);
        assertTrue(noteRow.getBoolean("spisbizbill"));
        assertAmount("50000", noteRow.getBigDecimal("spot_pushed_amt"));
        assertAmount("50000", noteRow.getBigDecimal("spot_rest_amt"));
    }
}
