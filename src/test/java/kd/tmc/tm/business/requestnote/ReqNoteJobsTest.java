/*
 * Drives the request note operations through TestData.run (save, submit, unsubmit, audit, unaudit,
 * update, abandon and unabandon) on the bills of reqnote.json. It then reads the bills back to
 * check their status and row amounts, the currency rows of limit LIM-101 and its usage record.
 * messages(result) lists the refusal texts in the order they were raised, and one bill can add
 * several. Operations inside a test build on one another, so their order matters: update comes
 * before abandon, and abandon comes before unabandon.
 */
package kd.tmc.tm.business.requestnote;

import static kd.tmc.tm.business.TestData.bill;
import static kd.tmc.tm.business.TestData.messages;
import static kd.tmc.tm.business.TestData.run;
import static kd.tmc.tm.business.TestData.set;
import static kd.tmc.tm.business.TestData.assertAmount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.tm.business.TestData;

/** J7-J12, J14, J15: request notes and combined request notes on stubs/data/reqnote.json. */
class ReqNoteJobsTest {

    @BeforeEach
    void load() throws Exception {
        // Runs before every test, so each test reads its expected numbers against the bills as
        // reqnote.json gives them.
        TestData.load("reqnote.json");
    }

    /** useamt and remainamt of the limit row in this currency. */
    private static void assertLimit(long currencyId, String useAmt, String remainAmt) {
        // The loop checks every row of LIM-101 whose currency id matches. If no row has that
        // currency, the method asserts nothing.
        for (DynamicObject row : bill("tm_reqlimit", "LIM-101").getDynamicObjectCollection("entryentity")) {
            if (row.getLong("currency") == currencyId) {
                assertAmount(useAmt, row.getBigDecimal("useamt"));
                assertAmount(remainAmt, row.getBigDecimal("remainamt"));
            }
        }
    }

    /** billid:billuseamt:useamtratio of every row of the USD usage record of LIM-101. */
    private static List<String> usdUse() {
        List<String> rows = new ArrayList<>();
        // Loads the usage record by id 1201 and keeps its entry order, so the expected lists
        // compare order as well. stripTrailingZeros with toPlainString prints 200000.00 as
        // "200000" rather than "2E+5", and prints a ratio of 20.0 as "20".
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(1201L, "tm_reqlimit_use").getDynamicObjectCollection("entryentity")) {
            rows.add(row.getLong("billid") + ":" + row.getBigDecimal("billuseamt").stripTrailingZeros().toPlainString()
                    + ":" + row.getBigDecimal("useamtratio").stripTrailingZeros().toPlainString());
        }
        return rows;
    }

    private static DynamicObjectCollection rows(String billNo, String entry) {
        // Loads the note again on every call, so the rows show what the last operation saved.
        return bill("tm_reqnote", billNo).getDynamicObjectCollection(entry);
    }

    @Test
    void saveSetsTheRestAmountOfEachRowAndRefusesABadNote() {
        // Both notes go through one save. The two expected messages come back in that order.
        // RN-101's rows get rest amounts of 100000 and 50000, while RN-102's row is expected to
        // keep 0.
        OperationResult result = run("save", "tm_reqnote", "RN-101", "RN-102");
        assertEquals(Arrays.asList("所选交易额度申请单非审核状态，请重新选择后操作。", "失效日需大于申请日。"), messages(result));
        DynamicObjectCollection spot = rows("RN-101", "spotinfo");
        assertEquals(2L, spot.get(0).getLong("spot_currency"));
        assertAmount("100000", spot.get(0).getBigDecimal("spot_rest_amt"));
        assertEquals(3L, spot.get(1).getLong("spot_currency"));
        assertAmount("50000", spot.get(1).getBigDecimal("spot_rest_amt"));
        assertAmount("0", rows("RN-102", "spotinfo").get(0).getBigDecimal("spot_rest_amt"));
    }

    @Test
    void submitChecksTheNoteAgainstItsLimit() {
        // After the submit, currency 2 on LIM-101 stands at 400000 used and 600000 left (1000000
        // in all), and currency 3 at 50000 and 450000 (500000). RN-105 is refused for a shortage
        // and stays in status A. RN-102 draws two messages.
        assertTrue(run("submit", "tm_reqnote", "RN-101").isSuccess());
        assertEquals("B", bill("tm_reqnote", "RN-101").getString("billstatus"));
        assertLimit(2L, "400000", "600000");
        assertLimit(3L, "50000", "450000");
        assertEquals(Arrays.asList("外汇交易额度单LIM-101的USD对应的剩余额度不足，无法提交，请修改单据。"),
                messages(run("submit", "tm_reqnote", "RN-105")));
        assertEquals(Arrays.asList("失效日需大于申请日。", "外汇交易额度单已失效，请重新选择。"), messages(run("submit", "tm_reqnote", "RN-102")));
        assertEquals("A", bill("tm_reqnote", "RN-105").getString("billstatus"));
    }

    @Test
    void unsubmitGivesTheLimitBack() {
        // Unsubmitting RN-104 brings currency 2 to 200000 used, and usage row 1307 drops to 0. Row
        // 1303 keeps 200000, and its ratio is 200000 / (200000 + 800000) = 20.
        assertTrue(run("unsubmit", "tm_reqnote", "RN-104").isSuccess());
        assertEquals("A", bill("tm_reqnote", "RN-104").getString("billstatus"));
        assertLimit(2L, "200000", "800000");
        assertEquals(Arrays.asList("1307:0:0", "1303:200000:20"), usdUse());
    }

    @Test
    void unauditRefusesNotesWithTradesOrClosed() {
        // RN-101 is submitted and then audited first. Because of &&, audit runs only when submit
        // succeeds.
        assertTrue(run("submit", "tm_reqnote", "RN-101").isSuccess() && run("audit", "tm_reqnote", "RN-101").isSuccess());
        OperationResult result = run("unaudit", "tm_reqnote", "RN-106", "RN-103", "RN-107", "RN-101");
        // Two messages for four notes. RN-106 goes back to A and RN-103 stays C. Currency 2 falls
        // from the 400000 that RN-101's submit gave to 300000.
        assertEquals(Arrays.asList("申请单已下推交易单据，不允许反审核。", "该申请单已关闭，无法反审核。"), messages(result));
        assertEquals("A", bill("tm_reqnote", "RN-106").getString("billstatus"));
        assertEquals("C", bill("tm_reqnote", "RN-103").getString("billstatus"));
        assertLimit(2L, "300000", "700000");
    }

    @Test
    void closeGivesBackTheUnfinishedAmountsAndAbandonsTheTrades() {
        // Update runs first so that RN-103's finished amounts are tallied before the close. RN-104
        // is refused because it is only submitted.
        assertTrue(run("update", "tm_reqnote", "RN-103").isSuccess());
        assertEquals(Arrays.asList("该单据为已提交状态，无需关闭。"), messages(run("abandon", "tm_reqnote", "RN-104")));
        assertTrue(run("abandon", "tm_reqnote", "RN-103").isSuccess());
        DynamicObject note = bill("tm_reqnote", "RN-103");
        assertTrue(note.getBoolean("abandoned"));
        assertNotNull(note.getDate("actualinvalidtime"));
        // 150000 - 50000 finished on the first row and 50000 on the second.
        assertLimit(2L, "150000", "850000");
        // Row 1303 falls from 200000 to 50000, and 50000 / 1000000 gives the ratio 5. Trade FX-101
        // is finished and is the only one left open.
        assertEquals(Arrays.asList("1307:0:0", "1303:50000:5", "1304:100000:10"), usdUse());
        assertFalse(bill("tm_forex", "FX-101").getBoolean("abandoned"));
        assertTrue(bill("tm_forex", "FX-102").getBoolean("abandoned"));
        assertTrue(bill("tm_forex", "FX-103").getBoolean("abandoned"));
    }

    @Test
    void reopenTakesTheLimitAgain() {
        assertTrue(run("update", "tm_reqnote", "RN-103").isSuccess());
        assertTrue(run("abandon", "tm_reqnote", "RN-103").isSuccess());
        // RN-103 takes back its 150000, bringing usage back to 300000 and row 1303 back to
        // 200000:20. RN-107 stays closed because its limit has no room left. RN-101 is refused
        // because it is not closed.
        OperationResult result = run("unabandon", "tm_reqnote", "RN-103", "RN-107", "RN-101");
        assertEquals(Arrays.asList("该申请单关联的额度单已无可用额度，无法反关闭。", "该申请单未关闭，请重新选择数据。"), messages(result));
        DynamicObject note = bill("tm_reqnote", "RN-103");
        assertFalse(note.getBoolean("abandoned"));
        assertNull(note.getDate("actualinvalidtime"));
        assertLimit(2L, "300000", "700000");
        assertEquals(Arrays.asList("1307:0:0", "1303:200000:20", "1304:100000:10"), usdUse());
        assertFalse(bill("tm_forex", "FX-102").getBoolean("abandoned"));
        assertTrue(bill("tm_reqnote", "RN-107").getBoolean("abandoned"));
    }

    @Test
    void updateTalliesTheTradesOfEachRow() {
        // RN-101 is refused because it is not audited and keeps 0 pushed, while RN-103 is tallied.
        // The rest is the row amount minus the pushed amount: 150000 − 80000 = 70000, and 50000 −
        // 20000 = 30000.
        assertEquals(Arrays.asList("只能更新已审核数据。"), messages(run("update", "tm_reqnote", "RN-103", "RN-101")));
        DynamicObjectCollection spot = rows("RN-103", "spotinfo");
        // Row 1 buys 150000 USD: FX-101 (surviving) 50000 and FX-102 30000.
        assertAmount("80000", spot.get(0).getBigDecimal("spot_pushed_amt"));
        assertAmount("70000", spot.get(0).getBigDecimal("spot_rest_amt"));
        assertAmount("50000", spot.get(0).getBigDecimal("spot_finished_amt"));
        // Row 2 sells 50000 USD: FX-103 sells 20000 USD.
        assertAmount("20000", spot.get(1).getBigDecimal("spot_pushed_amt"));
        assertAmount("30000", spot.get(1).getBigDecimal("spot_rest_amt"));
        assertAmount("0", spot.get(1).getBigDecimal("spot_finished_amt"));
        assertAmount("0", rows("RN-101", "spotinfo").get(0).getBigDecimal("spot_pushed_amt"));
    }

    @Test
    void combinedNoteUnauditRefusedOnceItHasTrades() {
        // CRN-101 goes back to A. CRN-102 and CRN-103 each draw the same message and stay C.
        OperationResult result = run("unaudit", "tm_combreqnote", "CRN-101", "CRN-102", "CRN-103");
        assertEquals(Arrays.asList("申请单已下推交易单据，不允许反审核。", "申请单已下推交易单据，不允许反审核。"), messages(result));
        assertEquals("A", bill("tm_combreqnote", "CRN-101").getString("billstatus"));
        assertEquals("C", bill("tm_combreqnote", "CRN-102").getString("billstatus"));
        assertEquals("C", bill("tm_combreqnote", "CRN-103").getString("billstatus"));
    }
}
