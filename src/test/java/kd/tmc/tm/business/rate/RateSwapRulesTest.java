/*
 * Checks the refusals and end states around rate swaps of rateswap.json, reusing confirm and
 * bizBill from RateSwapJobsTest. Each test first changes stored data with TestData.set or
 * SaveServiceHelper.update, then runs the operation that must notice the change. RS-003 has fixed
 * rates on both legs, as its rate-confirmation refusal shows, and it has no FX quote or P&L.
 * RS-001 is the currency swap with floating flows to confirm.
 */
package kd.tmc.tm.business.rate;

import static kd.tmc.tm.business.TestData.bill;
import static kd.tmc.tm.business.TestData.messages;
import static kd.tmc.tm.business.TestData.run;
import static kd.tmc.tm.business.TestData.set;
import static kd.tmc.tm.business.rate.RateSwapJobsTest.bizBill;
import static kd.tmc.tm.business.rate.RateSwapJobsTest.confirm;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.tm.business.TestData;
import kd.tmc.tm.common.helper.RateSwapHelper;

/** The rules under J26-J28 and the rate-swap business bills. */
class RateSwapRulesTest {

    @BeforeEach
    void load() throws Exception {
        TestData.load("rateswap.json");
    }

    @Test
    void saveRefusesACurrencySwapWhosePairHasNoQuote() {
        set("tm_rateswap", "RS-001", "reccurrency", 5L);
        // Receive currency 5 gives a pair with no quote. Only the count of messages is checked.
        assertEquals(1, messages(run("save", "tm_rateswap", "RS-001")).size());
    }

    @Test
    void submitReportsExchangeAmountResetFrequencyAndStubTogether() {
        set("tm_rateswap", "RS-001", "initexamount", new BigDecimal("1100000"));
        set("tm_rateswap", "RS-001", "recrateresetfreq", new BigDecimal("2.5"));
        set("tm_rateswap", "RS-001", "stub", Boolean.TRUE);
        // All three breaks come back from one submit. They arrive in the order stub, reset
        // frequency, exchange amount, not the order they were set, and 2.5 fails because the
        // frequency must be a whole number from 1 to 12.
        assertEquals(Arrays.asList("付息残段类型不能为空。", "参考利率重置频率必须为1至12的整数。", "输入的期初本金交换金额不合法，请修改。"),
                messages(run("submit", "tm_rateswap", "RS-001")));
    }

    @Test
    void auditNeedsTheQuoteOfThePriceRuleAndLeavesAnInterestSwapsPlAlone() {
        run("submit", "tm_rateswap", "RS-001");
        DynamicObject priceRule = BusinessDataServiceHelper.loadSingle(11L, "md_pricerule");
        // Clearing price rule 11's quote makes audit refuse, which leaves the swap submitted in
        // status B.
        priceRule.set("forexQuote", null);
        SaveServiceHelper.update(priceRule);
        assertEquals(Collections.singletonList("该定价规则没有设置外汇报价。"), messages(run("audit", "tm_rateswap", "RS-001")));
        assertEquals("B", bill("tm_rateswap", "RS-001").getString("billstatus"));

        run("save", "tm_rateswap", "RS-003");
        run("submit", "tm_rateswap", "RS-003");
        assertTrue(run("audit", "tm_rateswap", "RS-003").isSuccess());
        DynamicObject swap = bill("tm_rateswap", "RS-003");
        // RS-003's audit writes an empty quote, zero P&L and CNY as the P&L currency.
        assertEquals("", swap.getString("fxquote"));
        assertEquals(0, BigDecimal.ZERO.compareTo(swap.getBigDecimal("plamt")));
        assertEquals("CNY", swap.getDynamicObject("plcurrency").getString("number"));
    }

    @Test
    void rateConfirmationIsRefusedOnFixedLegsConfirmedRowsAndEndedSwaps() {
        confirm("RS-003");
        assertEquals(Collections.singletonList("支付信息与收取信息均为固定利率，无需进行利率确认。"), messages(bizBill("BB-RC-3", "ratecfg", "RS-003")));
        // The refused audit leaves the business bill submitted in status B.
        assertEquals("B", bill("tm_businessbill", "BB-RC-3").getString("billstatus"));

        confirm("RS-001");
        // Marking every entry row of swap 1001's cash flows as confirmed leaves nothing to
        // confirm.
        for (DynamicObject flow : BusinessDataServiceHelper.load("tm_cashflow", "entrys", new QFilter("billid", "=", 1001L).toArray())) {
            flow.getDynamicObjectCollection("entrys").forEach(row -> row.set("cfisratecfg", Boolean.TRUE));
            SaveServiceHelper.update(flow);
        }
        assertEquals(Collections.singletonList("没有需要利率确认的现金流。"), messages(bizBill("BB-RC-1", "ratecfg", "RS-001")));

        set("tm_rateswap", "RS-001", "billstatus", "E");
        set("tm_businessbill", "BB-RC-1", "billstatus", "C");
        // Once the swap has been put in status E by hand, an interest payment is refused because
        // the swap is no longer live.
        assertEquals(Collections.singletonList("只能对存续状态的交易单进行该操作。"), messages(bizBill("BB-IP-1", "interestpay", "RS-001")));
    }

    @Test
    void payingTheLastInterestOfBothLegsFinishesAnInterestSwap() {
        confirm("RS-003");
        for (String billNo : new String[]{"BB-IP-1", "BB-IP-2"}) {
            // The helper is asked again on each pass, after the previous bill's audit, so each
            // bill takes the flows returned at that point.
            Map<String, Object> flows = RateSwapHelper.getCashFlowToInterestPay(1003L);
            assertTrue(bizBill(billNo, "interestpay", "RS-003", "cashflow_pay", flows.get("cashflow_pay"), "cashflow_rec", flows.get("cashflow_rec"),
                    "bizamt1", new BigDecimal("52500"), "bizamt2", new BigDecimal("62500"), "plsettledate", Values.parseDate("2027-06-14")).isSuccess());
        }
        DynamicObject swap = bill("tm_rateswap", "RS-003");
        // After the second payment both operation fields read interestpayAll and the swap ends in
        // status E without any principal step.
        assertEquals("interestpayAll", swap.getString("bizop"));
        assertEquals("interestpayAll", swap.getString("recbizop"));
        assertEquals("E", swap.getString("billstatus"));
    }
}
