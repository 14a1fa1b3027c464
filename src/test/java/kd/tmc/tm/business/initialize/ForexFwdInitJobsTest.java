/*
 * Runs the forward initialization bill INIT-001 of init.json through save, initialize and
 * uninitialize. It checks what each step writes to the bill, to the generated forward trade
 * FXF-0001, to its business bills, cash flow and business record, and to credit use. Inside a test
 * the order matters: initialize is run only after save, and uninitialize only after initialize.
 * The refusals are checked by comparing the whole list of messages an operation returns, so an
 * extra or missing message fails the test.
 */
package kd.tmc.tm.business.initialize;

import static kd.tmc.tm.business.TestData.bill;
import static kd.tmc.tm.business.TestData.messages;
import static kd.tmc.tm.business.TestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.tm.business.TestData;

/** J31-J33: forward initialization bills on the data of init.json. */
class ForexFwdInitJobsTest {

    @BeforeEach
    void load() throws Exception {
        TestData.load("init.json");
    }

    @Test
    void saveFillsBuyAndSellAndClearsWhatTheRowsDoNotUse() {
        assertTrue(run("save", "tm_forexfwd_init", "INIT-001").isSuccess());
        DynamicObject init = bill("tm_forexfwd_init", "INIT-001");
        assertEquals("USD", init.getDynamicObject("buycurrency").getString("number"));
        assertEquals("CNY", init.getDynamicObject("sellcurrency").getString("number"));
        // The sell amount is compared with compareTo rather than equals, so a stored scale such as
        // 7100000.00 still matches.
        assertEquals(0, new BigDecimal("7100000").compareTo(init.getBigDecimal("sellamount")));
        DynamicObjectCollection rows = init.getDynamicObjectCollection("operateentity");
        // Save clears the fields a row's operation does not use. The first row loses its P&L
        // currency and settle date. The second loses its delivery date, and its rate comes back as
        // zero rather than null. The third keeps its 7.1 rate but loses its settle date.
        assertNull(rows.get(0).getDynamicObject("plcurrency_op"));
        assertNull(rows.get(0).getDate("settledate_op"));
        assertNull(rows.get(1).getDate("deliverydate_op"));
        assertEquals(0, BigDecimal.ZERO.compareTo(rows.get(1).getBigDecimal("exrate_op")));
        assertEquals(0, new BigDecimal("7.1").compareTo(rows.get(2).getBigDecimal("exrate_op")));
        assertNull(rows.get(2).getDate("settledate_op"));
    }

    @Test
    void finishBuildsTheConfirmedTradeItsBusinessBillsAndTheLinksOnce() {
        run("save", "tm_forexfwd_init", "INIT-001");
        // Initialize needs the bill saved first, which is why the save above runs before it.
        assertTrue(run("initialize", "tm_forexfwd_init", "INIT-001").isSuccess());
        DynamicObject init = bill("tm_forexfwd_init", "INIT-001");
        assertEquals("finished", init.getString("initializestatus"));
        assertEquals("C", init.getString("billstatus"));
        DynamicObject trade = bill("tm_forex_forward", "FXF-0001");
        assertEquals("D", trade.getString("billstatus"));
        assertTrue(trade.getBoolean("isgeneratebyinitbill"));
        // The business bills are looked up through the link tables from both the initialization
        // bill and the trade. Equal id lists show that both sources link to the same business
        // bills.
        Long[] bizBillIds = TmcBotpHelper.getTargetBillIds("tm_forexfwd_init", init.getPkValue(), "tm_businessbill");
        assertEquals(Arrays.asList(bizBillIds), Arrays.asList(TmcBotpHelper.getTargetBillIds("tm_forex_forward", trade.getPkValue(), "tm_businessbill")));
        List<String> bizBills = new ArrayList<>();
        for (Long id : bizBillIds) {
            DynamicObject bizBill = BusinessDataServiceHelper.loadSingle(id, "tm_businessbill");
            // Each bill is reduced to operation, status and amount so all three can be checked in
            // one list. intValue drops the decimals of bizamt1.
            bizBills.add(bizBill.getString("operate") + " " + bizBill.getString("billstatus") + " " + bizBill.getBigDecimal("bizamt1").intValue());
        }
        assertEquals(Arrays.asList("defer F 600000", "flat F 600000", "expiredey F 400000"), bizBills);
        assertTrue(QueryServiceHelper.exists("tm_cashflow", new QFilter("billid", "=", trade.getPkValue()).toArray()));
        // The first business bill's id is found as the source of a business record.
        assertTrue(QueryServiceHelper.exists("tm_bizrecord", new QFilter("srcbizbill", "=", bizBillIds[0]).toArray()));

        // A second initialize on the finished bill is refused with the duplicate-finish message
        // alone.
        assertEquals(Arrays.asList("不能重复结束初始化。"), messages(run("initialize", "tm_forexfwd_init", "INIT-001")));
    }

    @Test
    void cancelRemovesTheTradeAndBusinessBillsAndReopensTheBill() {
        // Before any initialize, uninitialize is refused with the not-yet-initialized message.
        assertEquals(Arrays.asList("该单据还未初始化，不能进行反初始化，请检查。"), messages(run("uninitialize", "tm_forexfwd_init", "INIT-001")));
        // Credit limit 700 is raised to 1,500,000 before initializing, so the trade's credit use
        // fits. The empty cfm_credituse check below then covers the credit the deletion gave back.
        DynamicObject limit = BusinessDataServiceHelper.loadSingle(700L, "cfm_creditlimit");
        limit.set("totalAmt", new BigDecimal("1500000"));
        SaveServiceHelper.update(limit);
        run("save", "tm_forexfwd_init", "INIT-001");
        run("initialize", "tm_forexfwd_init", "INIT-001");
        Object tradeId = bill("tm_forex_forward", "FXF-0001").getPkValue();
        assertTrue(run("uninitialize", "tm_forexfwd_init", "INIT-001").isSuccess());
        DynamicObject init = bill("tm_forexfwd_init", "INIT-001");
        assertEquals("initializing", init.getString("initializestatus"));
        assertEquals("A", init.getString("billstatus"));
        // The trade is deleted outright, so a lookup by number returns null. Its id was read
        // earlier so the checks below can still filter on it.
        assertNull(bill("tm_forex_forward", "FXF-0001"));
        assertFalse(QueryServiceHelper.exists("tm_businessbill", new QFilter("isgeneratebyinitbill", "=", true).toArray()));
        // the cancelled confirmation and the business bills' unaudit removed what they wrote, and
        // the trade's deletion gave its credit back
        assertFalse(QueryServiceHelper.exists("tm_bizrecord", new QFilter("tradeBillId", "=", tradeId).toArray()));
        assertFalse(QueryServiceHelper.exists("tm_cashflow", new QFilter("billid", "=", tradeId).toArray()));
        for (String formId : new String[]{"tm_cashflow_bak", "tbo_plinfo", "cfm_credituse"}) {
            // A null filter asks whether the form has any row at all. formId is the assertion
            // message, so a failure names the form that still has data.
            assertFalse(QueryServiceHelper.exists(formId, null), formId);
        }
        // Initializing again succeeds, so uninitialize left nothing behind that blocks a repeat.
        assertTrue(run("initialize", "tm_forexfwd_init", "INIT-001").isSuccess());
    }

    @Test
    void saveRefusesAWrongPairAndAMissingBuySellRow() {
        // Both bills go through one save operation, and one message comes back for each. The wrong
        // quote/pair message is for INIT-002 and the broken buy/sell entry message for INIT-003,
        // in that order.
        assertEquals(Arrays.asList("外汇报价与货币对无法匹配，请检查。", "买卖分录数据异常，请检查。"),
                messages(run("save", "tm_forexfwd_init", "INIT-002", "INIT-003")));
    }
}
