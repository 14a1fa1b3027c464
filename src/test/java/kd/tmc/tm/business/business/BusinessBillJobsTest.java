/*
 * Runs the save, submit, audit, unaudit and alter operations of tm_businessbill against the data
 * loaded before each test, and checks both the refusal messages and the records, cash flows and PL
 * rows left in storage. Most tests start from bill BB-0900. They change it in memory, write it
 * with SaveServiceHelper.update, and then run the operation by form id and bill number through
 * TestData.run, so the operation reads the stored copy. auditAs prepares the amounts and
 * saveSubmitAudit stores them and walks save, submit and audit in that order, so the two are used
 * as a pair. assertFlows turns a record's rest amount and flow pay amounts into strings for
 * comparison.
 */
package kd.tmc.tm.business.business;

import static kd.tmc.tm.business.TestData.bill;
import static kd.tmc.tm.business.TestData.messages;
import static kd.tmc.tm.business.TestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.tm.business.TestData;

/** J34, J35: saving, auditing and unauditing a lifecycle business bill on the data of init.json. */
class BusinessBillJobsTest {

    @BeforeEach
    void load() throws Exception {
        // Reloading before every test keeps the tests independent, since most of them change
        // BB-0900 and the records it points to.
        TestData.load("init.json");
    }

    @Test
    void saveRefusesAnAmountAboveTheRecordsRestAmount() {
        // The bill as stored carries an operation amount larger than its source record's rest
        // amount, so save returns exactly one message and does not change the status.
        assertEquals(Arrays.asList("操作金额大于源单剩余金额，请检查。"), messages(run("save", "tm_businessbill", "BB-0900")));
        assertEquals("", bill("tm_businessbill", "BB-0900").getString("billstatus"));
    }

    @Test
    void saveCountsTheRestLeftAfterTheOperation() {
        DynamicObject bizBill = bill("tm_businessbill", "BB-0900");
        // Amount plus rest after the operation is compared with the record's rest: 60000 +
        // 40000.01 = 100000.01 is refused, while 60000 + 40000 = 100000 passes.
        bizBill.set("bizamt1", new BigDecimal("60000"));
        bizBill.set("restamt1", new BigDecimal("40000.01"));
        SaveServiceHelper.update(bizBill);
        assertEquals(Arrays.asList("请检查操作金额是否大于源单剩余金额。"), messages(run("save", "tm_businessbill", "BB-0900")));
        bizBill.set("restamt1", new BigDecimal("40000"));
        SaveServiceHelper.update(bizBill);
        assertTrue(run("save", "tm_businessbill", "BB-0900").isSuccess());
        // A successful save moves the bill to status A.
        assertEquals("A", bill("tm_businessbill", "BB-0900").getString("billstatus"));
    }

    @Test
    void saveRefusesAChangedRecordAndAmountsOutOfRange() {
        DynamicObject bizBill = bill("tm_businessbill", "BB-0900");
        bizBill.set("bizamt1", new BigDecimal("60000"));
        bizBill.set("restamt1", new BigDecimal("40000"));
        // Two faults at once, a source rate that differs from the record's and an operation amount
        // 2 beyond its limits; save reports both, in this order, instead of stopping at the first.
        bizBill.set("exrate_src", new BigDecimal("7.2"));
        bizBill.set("bizamt2", new BigDecimal("99999999999999"));
        SaveServiceHelper.update(bizBill);
        assertEquals(Arrays.asList("选中的合约已发生变更，请检查。", "“操作金额2”超出金额的上下限，请检查。"),
                messages(run("save", "tm_businessbill", "BB-0900")));
    }

    @Test
    void saveRefusesASecondUnauditedBillOnTheTrade() {
        DynamicObject first = bill("tm_businessbill", "BB-0900");
        first.set("bizamt1", new BigDecimal("60000"));
        first.set("restamt1", new BigDecimal("40000"));
        SaveServiceHelper.update(first);
        assertTrue(run("save", "tm_businessbill", "BB-0900").isSuccess());

        DynamicObject second = BusinessDataServiceHelper.newDynamicObject("tm_businessbill");
        // The second bill copies the first one's trade, protection type, org and source record, so
        // it targets the same trade while the first is saved but not yet audited.
        for (String field : new String[]{"operate", "tradebill", "protecttype", "org", "bizrecordid", "exrate_src", "date_src"}) {
            second.set(field, first.get(field));
        }
        second.set("bizamt1", new BigDecimal("10000"));
        OperationResult result = OperationServiceHelper.executeOperate("save", "tm_businessbill", new DynamicObject[]{second}, OperateOption.create());
        assertEquals(Arrays.asList("该交易单已有未审核的生命周期业务单据，请先处理。"), messages(result));
        // saved together with the stored first bill, the second is refused all the same
        result = OperationServiceHelper.executeOperate("save", "tm_businessbill", new DynamicObject[]{bill("tm_businessbill", "BB-0900"), second}, OperateOption.create());
        assertEquals(Arrays.asList("该交易单已有未审核的生命周期业务单据，请先处理。"), messages(result));
    }

    @Test
    void saveRefusesABillWhoseRecordIsGone() {
        // Pointing the bill at a record id that the loaded data lacks triggers the missing-record
        // or inactive-trade check.
        TestData.set("tm_businessbill", "BB-0900", "bizrecordid", 9999L);
        assertEquals(Arrays.asList("源单业务记录不存在或交易单不在存续状态，请检查。"), messages(run("save", "tm_businessbill", "BB-0900")));
    }

    /**
     * Sets BB-0900 up in memory as an operation of the given kind on the given amount. The rest
     * after is 100000 minus the amount, and amount 2 is the amount times the delivery spot rate
     * 7.15, so 60000 gives a rest of 40000 and an amount 2 of 429000. Nothing is stored here.
     */
    private DynamicObject auditAs(String operate, String amount) {
        DynamicObject bizBill = bill("tm_businessbill", "BB-0900");
        bizBill.set("operate", operate);
        bizBill.set("bizamt1", new BigDecimal(amount));
        bizBill.set("restamt1", new BigDecimal("100000").subtract(new BigDecimal(amount)));
        bizBill.set("spotrate_dey", new BigDecimal("7.15"));
        bizBill.set("deliverydate", Values.parseDate("2026-09-02"));
        bizBill.set("bizamt2", new BigDecimal(amount).multiply(new BigDecimal("7.15")));
        return bizBill;
    }

    /**
     * Stores the prepared bill, then runs save, submit and audit in that order, each of which must
     * succeed; the operation name is the assertion message, so a failure names its step.
     */
    private void saveSubmitAudit(DynamicObject bizBill) {
        SaveServiceHelper.update(bizBill);
        for (String op : new String[]{"save", "submit", "audit"}) {
            assertTrue(run(op, "tm_businessbill", "BB-0900").isSuccess(), op);
        }
    }

    @Test
    void auditOfADeferMovesItsAmountToAFollowUpRecordWithItsPlInfo() {
        DynamicObject bizBill = auditAs("defer", "60000");
        saveSubmitAudit(bizBill);
        assertEquals(0, new BigDecimal("40000").compareTo(BusinessDataServiceHelper.loadSingle(1211L, "tm_bizrecord").getBigDecimal("restAmt")));
        DynamicObject record = BusinessDataServiceHelper.loadSingle("tm_bizrecord", "id", new QFilter("srcbizbill", "=", 1221L).toArray());
        assertEquals(1201L, record.getLong("tradeBillId"));
        assertEquals("2026-09-02", Values.formatDate(record.getDate("bizDate")));
        assertEquals(0, new BigDecimal("7.15").compareTo(record.getBigDecimal("exRate")));
        assertEquals(0, new BigDecimal("60000").compareTo(record.getBigDecimal("restAmt")));
        // The PL row made by the same bill points at the new record and holds the new delivery
        // date.
        DynamicObject pl = BusinessDataServiceHelper.loadSingle("tbo_plinfo", "id", new QFilter("srcbizbill", "=", 1221L).toArray());
        assertEquals(record.getPkValue(), pl.getDynamicObject("bizrecord").getPkValue());
        assertEquals("2026-09-02", Values.formatDate(pl.getDate("adjustdeliverydate")));
        // the new flows carry the bill's rate and its sell amount, paid by the buy trade
        for (DynamicObject flow : BusinessDataServiceHelper.load("tm_cashflow", "id", new QFilter("cfbizrecordid", "=", record.getPkValue()).toArray())) {
            TestData.assertAmount("7.15", flow.getDynamicObjectCollection("entrys").get(0).getBigDecimal("cffixrate"));
            // The sell flow pays out 60000 × 7.15 = 429000, hence the minus sign, while the buy
            // flow receives 60000.
            TestData.assertAmount("sell".equals(flow.getString("cfdirection")) ? "-429000" : "60000", flow.getBigDecimal("cfpayamount"));
        }
    }

    @Test
    void unauditGivesTheAuditBackAfterAnAlterSoAnotherAuditTakesTheAmountOnce() {
        // The alter raises amount 2 of the audited defer to 430000, so the follow-up record's
        // flows pay 430000 for its 60000 instead of 429000.
        saveSubmitAudit(auditAs("defer", "60000"));
        TestData.set("tm_businessbill", "BB-0900", "bizamt2", new BigDecimal("430000"));
        assertTrue(run("alter", "tm_businessbill", "BB-0900").isSuccess());
        // two later defers, each of half the rest of the defer's record; the unaudit of the first
        // gives the record back its share of the alter's pay amount, that of the second the rest
        long recordId = QueryServiceHelper.queryOne("tm_bizrecord", "id", new QFilter("srcbizbill", "=", 1221L).toArray()).getLong("id");
        for (String[] billnoAndAmount : new String[][]{{"BB-0901", "30000"}, {"BB-0902", "15000"}}) {
            DynamicObject later = BusinessDataServiceHelper.newDynamicObject("tm_businessbill");
            for (String field : new String[]{"operate", "tradebill", "protecttype", "org"}) {
                later.set(field, bill("tm_businessbill", "BB-0900").get(field));
            }
            BigDecimal amount = new BigDecimal(billnoAndAmount[1]);
            later.set("billno", billnoAndAmount[0]);
            later.set("bizrecordid", recordId);
            later.set("bizamt1", amount);
            later.set("restamt1", amount);
            later.set("exrate_src", new BigDecimal("7.15"));
            later.set("date_src", Values.parseDate("2026-09-02"));
            later.set("spotrate_dey", new BigDecimal("7.2"));
            later.set("deliverydate", Values.parseDate("2026-12-02"));
            later.set("bizamt2", amount.multiply(new BigDecimal("7.2")));
            // The new bill is stored first so that run can find it by its bill number.
            SaveServiceHelper.save(new DynamicObject[]{later});
            for (String op : new String[]{"save", "submit", "audit"}) {
                assertTrue(run(op, "tm_businessbill", billnoAndAmount[0]).isSuccess(), op);
            }
        }
        // Unauditing BB-0901 returns its 30000: 15000 + 30000 = 45000, and its sell flow becomes
        // 430000 × 45000 / 60000 = 322500.
        assertTrue(run("unaudit", "tm_businessbill", "BB-0901").isSuccess());
        assertFlows(recordId, "45000", "45000 -322500");
        // Unauditing BB-0902 returns the last 15000, which restores all 60000 and the full 430000
        // of the alter.
        assertTrue(run("unaudit", "tm_businessbill", "BB-0902").isSuccess());
        assertFlows(recordId, "60000", "60000 -430000");
        // Unauditing the defer itself returns 60000 to record 1211, whose flows go back to 100000
        // at the trade's 7.1, that is -710000.
        assertTrue(run("unaudit", "tm_businessbill", "BB-0900").isSuccess());
        assertFlows(1211L, "100000", "100000 -710000");
        // Once everything is unaudited, no backed-up flow and no PL row may remain.
        for (String formId : new String[]{"tm_cashflow_bak", "tbo_plinfo"}) {
            assertFalse(QueryServiceHelper.exists(formId, null), formId);
        }
        // The unaudited bill goes through submit and audit again and takes 60000 once, leaving
        // 40000 and a sell of 40000 × 7.1 = 284000.
        for (String op : new String[]{"submit", "audit"}) {
            assertTrue(run(op, "tm_businessbill", "BB-0900").isSuccess(), op);
        }
        assertFlows(1211L, "40000", "40000 -284000");
        // Only record 1211 and one new follow-up remain, with one PL row, so the unaudits left no
        // extra record behind.
        assertEquals(2, QueryServiceHelper.query("tm_bizrecord", "id", null).size());
        assertEquals(1, QueryServiceHelper.query("tbo_plinfo", "id", null).size());
    }

    /** The rest amount and the cash flow pay amounts of a business record. */
    private static void assertFlows(long recordId, String restAmt, String flows) {
        TestData.assertAmount(restAmt, BusinessDataServiceHelper.loadSingle(recordId, "tm_bizrecord").getBigDecimal("restAmt"));
        // Pay amounts lose trailing zeros and are joined by single spaces in load order, so 45000
        // and -322500.00 give "45000 -322500".
        StringBuilder amounts = new StringBuilder();
        for (DynamicObject flow : BusinessDataServiceHelper.load("tm_cashflow", "cfpayamount", new QFilter("cfbizrecordid", "=", recordId).toArray())) {
            amounts.append(amounts.length() > 0 ? " " : "").append(flow.getBigDecimal("cfpayamount").stripTrailingZeros().toPlainString());
        }
        assertEquals(flows, amounts.toString());
    }

    @Test
    void aFlatOnlyTakesItsAmountFromTheRecord() {
        // A flat of the whole 100000 empties record 1211 and, unlike a defer, creates no follow-up
        // record and no PL row.
        saveSubmitAudit(auditAs("flat", "100000"));
        assertEquals(0, BigDecimal.ZERO.compareTo(BusinessDataServiceHelper.loadSingle(1211L, "tm_bizrecord").getBigDecimal("restAmt")));
        assertEquals(1, QueryServiceHelper.query("tm_bizrecord", "id", null).size());
        assertFalse(QueryServiceHelper.exists("tbo_plinfo", null));
    }
}
