/*
 * Drives the swaps of rateswap.json through save, submit, audit and trade confirmation, then
 * through business bills for rate confirmation, interest payment and principal payment. After each
 * step it checks the cash flows, swap fields, business record and cash flow backups. confirm and
 * bizBill are static so RateSwapRulesTest can reuse them. bizBill reads the swap's business record
 * id, so every test here calls it only after confirm. cashFlow, backups and record are lookups for
 * what a business bill changed: a cash flow by id, the number of backups tied to a business bill,
 * and a swap's business record.
 */
package kd.tmc.tm.business.rate;

import static kd.tmc.tm.business.TestData.assertAmount;
import static kd.tmc.tm.business.TestData.bill;
import static kd.tmc.tm.business.TestData.messages;
import static kd.tmc.tm.business.TestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Map;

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
import kd.tmc.tm.common.helper.RateSwapHelper;

/** J26-J28 and the rate-swap part of J35 on the data of rateswap.json. */
class RateSwapJobsTest {

    @BeforeEach
    void load() throws Exception {
        TestData.load("rateswap.json");
    }

    /** Saves, submits, audits and confirms the swap (J26-J28, J21). */
    static void confirm(String billNo) {
        // Each operation needs the status the previous one left, so the order is fixed. A failure
        // names the operation and carries its messages.
        for (String op : new String[]{"save", "submit", "audit", "tradecfg"}) {
            OperationResult result = run(op, "tm_rateswap", billNo);
            assertTrue(result.isSuccess(), op + " " + messages(result));
        }
    }

    /** A business bill on the swap's record, made as the user makes it, then saved, submitted and audited (J34, J35). */
    static OperationResult bizBill(String billNo, String operate, String swapNo, Object... fieldsAndValues) {
        DynamicObject swap = bill("tm_rateswap", swapNo);
        DynamicObject bizBill = BusinessDataServiceHelper.newDynamicObject("tm_businessbill");
        bizBill.set("billno", billNo);
        bizBill.set("operate", operate);
        bizBill.set("tradebill", swap.getPkValue());
        // Protection type, org and base currency are copied from the swap onto the new business
        // bill.
        bizBill.set("protecttype", swap.get("protecttype"));
        bizBill.set("org", swap.get("org"));
        bizBill.set("basecurrency", swap.get("basecurrency"));
        bizBill.set("bizdate", Values.parseDate("2026-12-16"));
        // The business record is the one whose tradeBillId is the swap's id, which ties the bill
        // to the swap's timeline.
        bizBill.set("bizrecordid", QueryServiceHelper.queryOne("tm_bizrecord", "id",
                new QFilter("tradeBillId", "=", swap.getPkValue()).toArray()).get("id"));
        // The varargs are name/value pairs: an even index holds a field name and the next index
        // its value. An odd count throws on the last name.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            bizBill.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        // The bill is new and has no stored number yet, so save runs on the object itself. Submit
        // must succeed, but audit's result is returned unchecked so that callers can test
        // refusals.
        OperationResult saved = OperationServiceHelper.executeOperate("save", "tm_businessbill", new DynamicObject[]{bizBill}, OperateOption.create());
        assertTrue(saved.isSuccess(), messages(saved).toString());
        assertTrue(run("submit", "tm_businessbill", billNo).isSuccess());
        return run("audit", "tm_businessbill", billNo);
    }

    static DynamicObject cashFlow(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "tm_cashflow");
    }

    /**
     * Counts the tm_cashflow_bak rows whose bizbillid is the business bill's id.
     */
    static int backups(String bizBillNo) {
        return QueryServiceHelper.query("tm_cashflow_bak", "id",
                new QFilter("bizbillid", "=", bill("tm_businessbill", bizBillNo).getPkValue()).toArray()).size();
    }

    /**
     * Finds the swap's business record through its tradeBillId.
     */
    static DynamicObject record(String swapNo) {
        return BusinessDataServiceHelper.loadSingle("tm_bizrecord", "id",
                new QFilter("tradeBillId", "=", bill("tm_rateswap", swapNo).getPkValue()).toArray());
    }

    @Test
    void saveTakesAGoodCurrencySwap() {
        assertTrue(run("save", "tm_rateswap", "RS-001").isSuccess());
    }

    @Test
    void submitRefusesMissingLegFieldsWithTheirMessages() {
        // One submit reports each missing receive-leg field plus the pay cash flow that was not
        // built. The refused bill stays in status A.
        assertEquals(Arrays.asList("请按要求填写“收取折现市场”。", "请按要求填写“收取计息基准”。", "请按要求填写“收取重置偏移天数”。",
                "支付现金流未生成，请检查。"), messages(run("submit", "tm_rateswap", "RS-002")));
        assertEquals("A", bill("tm_rateswap", "RS-002").getString("billstatus"));
    }

    @Test
    void auditSetsThePlAndBaseCurrencyFieldsFromTheQuotes() {
        // The base rate is the start date's, not a later one, when the settle date is left empty.
        DynamicObject quotes = BusinessDataServiceHelper.loadSingle(21L, "md_forexquote");
        // A later USD/CNY quote of 7.3 is added to quote set 21 and the settle date is cleared, so
        // audit has two quotes to choose from.
        DynamicObject later = quotes.getDynamicObjectCollection("entryentity").addNew();
        later.set("fxquote", "USD/CNY");
        later.set("quotedate", Values.parseDate("2026-12-18"));
        later.set("buyprice", new BigDecimal("7.3"));
        later.set("sellprice", new BigDecimal("7.32"));
        SaveServiceHelper.update(quotes);
        TestData.set("tm_rateswap", "RS-001", "settledate", null);
        run("submit", "tm_rateswap", "RS-001");
        assertTrue(run("audit", "tm_rateswap", "RS-001").isSuccess());
        DynamicObject swap = bill("tm_rateswap", "RS-001");
        assertEquals("C", swap.getString("billstatus"));
        // With no settle date, buysettledate falls back to the start date.
        assertEquals(swap.getDate("startdate"), swap.getDate("buysettledate"));
        assertEquals("USD", swap.getDynamicObject("plcurrency").getString("number"));
        assertEquals("EUR/USD", swap.getString("fxquote"));
        assertEquals(0, new BigDecimal("1.09").compareTo(swap.getBigDecimal("spotrate")));
        // 1,000,000 EUR at 1.09 less 1,080,000 USD paid
        assertEquals(0, new BigDecimal("10000").compareTo(swap.getBigDecimal("plamt")));
        assertEquals("USD/CNY", swap.getString("basefq"));
        // 71,000 is the 10,000 P&L at 7.1. If the later 7.3 quote had been used, it would be
        // 73,000.
        assertEquals(0, new BigDecimal("71000").compareTo(swap.getBigDecimal("baseplamt")));
        assertEquals("EUR/CNY", swap.getString("reclocalfq"));
        assertEquals(0, new BigDecimal("72000").compareTo(swap.getBigDecimal("voucherpl")));
    }

    @Test
    void rateConfirmationFixesTheFloatingLegsNextFlow() {
        confirm("RS-001");
        // getCashFlowToRateCfg on swap id 1001 returns the receive-leg cash flow row that the
        // confirmation targets, and its id is passed as cashflow_rec.
        Object resetRowId = RateSwapHelper.getCashFlowToRateCfg(1001L).get("cashflow_rec");
        OperationResult result = bizBill("BB-RC-1", "ratecfg", "RS-001", "cashflow_rec", resetRowId,
                "fixedrate_rec", new BigDecimal("4.5"), "ratefixdate_rec", Values.parseDate("2026-12-10"), "totalrate_rec", new BigDecimal("4.5"));
        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject flow = BusinessDataServiceHelper.loadSingle("tm_cashflow", "id", new QFilter("entrys.id", "=", resetRowId).toArray());
        DynamicObject resetRow = flow.getDynamicObjectCollection("entrys").get(0);
        // The row is marked as rate-confirmed and carries the fixed 4.5 rate.
        assertTrue(resetRow.getBoolean("cfisratecfg"));
        assertEquals(0, new BigDecimal("4.5").compareTo(resetRow.getBigDecimal("cffixrate")));
        // 1,080,000 x 4.5% x 182/360
        assertAmount("24570", flow.getBigDecimal("cfpayamount").setScale(2, RoundingMode.HALF_UP));
        // setScale(10, 4) uses BigDecimal's ROUND_HALF_UP constant. The present value must equal
        // the pay amount times the discount factor, rounded half up to ten places.
        assertEquals(flow.getBigDecimal("cfpayamount").multiply(flow.getBigDecimal("cfdiscfactor")).setScale(10, 4), flow.getBigDecimal("cfpv"));
        assertEquals("ratecfg", bill("tm_rateswap", "RS-001").getString("recbizop"));
        // Eight cash flow backups point at the business bill.
        assertEquals(8, backups("BB-RC-1"));
        assertEquals("ratecfg", record("RS-001").getDynamicObjectCollection("entryentity").get(0).getString("bizop"));
    }

    @Test
    void interestPaymentSettlesOnePeriodOnEachLeg() {
        confirm("RS-001");
        // The helper returns one cash flow per leg, under cashflow_pay and cashflow_rec, for the
        // period being paid.
        Map<String, Object> flows = RateSwapHelper.getCashFlowToInterestPay(1001L);
        OperationResult result = bizBill("BB-IP-1", "interestpay", "RS-001", "cashflow_pay", flows.get("cashflow_pay"),
                "cashflow_rec", flows.get("cashflow_rec"), "bizamt1", new BigDecimal("15166.67"), "bizamt2", new BigDecimal("23478"),
                "plsettledate", Values.parseDate("2027-06-14"));
        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject pay = cashFlow(flows.get("cashflow_pay"));
        assertTrue(pay.getBoolean("cfispay") && pay.getBoolean("cfishis"));
        // The pay leg stores -15,166.67 for the 15,166.67 entered as bizamt1, while the receive
        // leg keeps 23,478 positive. The timeline below records 15,166.67 unsigned.
        assertEquals(0, new BigDecimal("-15166.67").compareTo(pay.getBigDecimal("cfpayamount")));
        assertEquals(0, new BigDecimal("23478").compareTo(cashFlow(flows.get("cashflow_rec")).getBigDecimal("cfpayamount")));
        DynamicObject swap = bill("tm_rateswap", "RS-001");
        // Paying one period leaves the swap live in status D, with both operation fields set to
        // interestpay.
        assertEquals("D", swap.getString("billstatus"));
        assertEquals("interestpay", swap.getString("bizop"));
        assertEquals("interestpay", swap.getString("recbizop"));
        DynamicObject timeline = record("RS-001").getDynamicObjectCollection("entryentity").get(0);
        assertEquals(0, new BigDecimal("15166.67").compareTo(timeline.getBigDecimal("amount")));
        assertEquals(8, backups("BB-IP-1"));
        // A P&L info row is written with the business bill as its source.
        assertTrue(QueryServiceHelper.exists("tbo_plinfo", new QFilter("srcbizbill", "=", bill("tm_businessbill", "BB-IP-1").getPkValue()).toArray()));
    }

    @Test
    void principalPaymentFinishesTheSwapAndItsCombination() {
        confirm("RS-001");
        Map<String, Object> flows = RateSwapHelper.getCashFlowToCapitalPay(1001L);
        OperationResult result = bizBill("BB-CP-1", "capitalpay", "RS-001", "cashflow_pay", flows.get("cashflow_pay"),
                "cashflow_rec", flows.get("cashflow_rec"), "bizamt1", new BigDecimal("1000000"), "bizamt2", new BigDecimal("1080000"),
                "plsettledate", Values.parseDate("2027-12-14"));
        assertTrue(result.isSuccess(), messages(result).toString());
        DynamicObject swap = bill("tm_rateswap", "RS-001");
        // Principal payment ends the swap in status E, and the combination trade CT-001 also goes
        // to E.
        assertEquals("E", swap.getString("billstatus"));
        assertEquals("capitalpay", swap.getString("bizop"));
        assertEquals("capitalpay", swap.getString("recbizop"));
        // The principal sits in cfamount, not cfpayamount, and is negative on the pay leg.
        assertEquals(0, new BigDecimal("-1000000").compareTo(cashFlow(flows.get("cashflow_pay")).getBigDecimal("cfamount")));
        assertEquals("E", bill("tm_combtrade", "CT-001").getString("billstatus"));
        assertEquals("capitalpay", record("RS-001").getDynamicObjectCollection("entryentity").get(0).getString("bizop"));
        assertEquals(8, backups("BB-CP-1"));
    }
}
