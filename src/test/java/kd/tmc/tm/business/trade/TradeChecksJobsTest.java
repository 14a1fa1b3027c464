/*
 * Runs the trade-side checks: cancelling confirmation of a forex forward, the expiry check, buy
 * settlement, and making pay or receipt bills on options, bonds, rate swaps and structured
 * deposits, using the data of cashflow.json. Each test either expects success or compares the
 * ordered refusal messages. It then changes one condition with set, SaveServiceHelper or DataStore
 * and runs the operation again. Saved changes stay for the rest of the test, so later runs see the
 * earlier edits.
 */
package kd.tmc.tm.business.trade;

import static kd.tmc.tm.business.TestData.bill;
import static kd.tmc.tm.business.TestData.messages;
import static kd.tmc.tm.business.TestData.run;
import static kd.tmc.tm.business.TestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.business.TestData;

/** J22-J25: cancelling confirmation, the expiry check, buy settlement and payment/receipt checks. */
class TradeChecksJobsTest {

    @BeforeEach
    void load() throws Exception {
        TestData.load("cashflow.json");
    }

    @Test
    void cancelConfirmationRefusedForATradeWithABusinessBill() {
        // The refused bill keeps status D.
        assertEquals(Arrays.asList("该交易单已生成生命周期业务单据，无法取消交易确认。"), messages(run("cancelcfg", "tm_forex_forward", "FW-002")));
        assertEquals("D", bill("tm_forex_forward", "FW-002").getString("billstatus"));
    }

    @Test
    void cancelConfirmationRefusesClosedNoteProvisionedAndInitializedTrades() {
        // Deleting business bill 5201 removes the first cause of refusal. Three others are then
        // added: the trade is made an initialization trade, a provision row points to trade 5002,
        // and the source is a row of an abandoned note.
        DataStore.delete("tm_businessbill", 5201L);
        set("tm_forex_forward", "FW-002", "isgeneratebyinitbill", true);
        DynamicObject provision = BusinessDataServiceHelper.newDynamicObject("tbo_pl_provision");
        provision.getDynamicObjectCollection("entryentity").addNew().set("tradebill", 5002L);
        DynamicObject note = BusinessDataServiceHelper.newDynamicObject("tm_reqnote");
        note.set("abandoned", true);
        note.getDynamicObjectCollection("forwardinfo").addNew();
        SaveServiceHelper.save(new DynamicObject[]{provision, note});
        set("tm_forex_forward", "FW-002", "sourcebillid", note.getDynamicObjectCollection("forwardinfo").get(0).getPkValue());
        assertEquals(Arrays.asList("该交易单关联的上游申请单已关闭，无法取消交易确认。", "该损益单已操作损益计提，无法取消交易确认。",
                "初始化生成的外汇远期交易单，不能取消交易确认。"), messages(run("cancelcfg", "tm_forex_forward", "FW-002")));
        // Called by the cancellation of an initialization, with the note open and no provision.
        DataStore.delete("tbo_pl_provision", provision.getPkValue());
        DataStore.delete("tm_reqnote", note.getPkValue());
        // With call_by_cancel_init set, isgeneratebyinitbill is still true but the cancel passes.
        // The trade run by id 5002 is FW-002, which goes from D to C.
        OperateOption option = OperateOption.create();
        option.setVariableValue("call_by_cancel_init", "true");
        assertTrue(OperationServiceHelper.executeOperate("cancelcfg", "tm_forex_forward", new Object[]{5002L}, option).isSuccess());
        assertEquals("C", bill("tm_forex_forward", "FW-002").getString("billstatus"));
    }

    @Test
    void expiryCheckRefusesATradeNotDeliveredToday() {
        // The expected message has today's date formatted as yyyy-MM-dd.
        String today = DateUtils.formatString(DateUtils.getCurrentDate(), "yyyy-MM-dd");
        assertEquals(Arrays.asList("单据“FW-001”不符合条件：单据状态等于存续。", "“" + today + "”日非“FW-002”的交割日或不在交割日区间内。"),
                messages(run("expiredeyconvert", "tm_forex_forward", "FW-001", "FW-002")));
    }

    @Test
    void expiryCheckPassesOnTheDeliveryDayOrInsideTheRangeWhileAmountRemains() {
        // The same record object is edited and saved three times. Business date today passes. A
        // remaining amount of 0 fails. An amount of 100, with a range from three days ago to three
        // days ahead, passes.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(5102L, "tm_bizrecord");
        record.set("bizDate", TcDateUtils.getCurrentDate());
        SaveServiceHelper.update(record);
        assertTrue(run("expiredeyconvert", "tm_forex_forward", "FW-002").isSuccess());
        record.set("restAmt", 0);
        SaveServiceHelper.update(record);
        assertFalse(run("expiredeyconvert", "tm_forex_forward", "FW-002").isSuccess());
        record.set("restAmt", 100);
        record.set("bizDate", TcDateUtils.getLastDay(TcDateUtils.getCurrentDate(), 3));
        record.set("endDate", TcDateUtils.getNextDay(TcDateUtils.getCurrentDate(), 3));
        SaveServiceHelper.update(record);
        assertTrue(run("expiredeyconvert", "tm_forex_forward", "FW-002").isSuccess());
    }

    @Test
    void buySettleRefusesBillsThatBreakItsRulesAndPassesAGoodOne() {
        assertTrue(run("buysettle", "tm_forex_options", "OP-001").isSuccess());
        // OP-002 has no option fee and OP-003 already has a settlement bill.
        assertEquals(Arrays.asList("交易单据期权费为0，无需进行结算操作。", "已存在下游结算单据，请检查。"),
                messages(run("buysettle", "tm_forex_options", "OP-002", "OP-003")));
        // BF-002 lacks both the settle type and the date. SD-003 lacks only the settle type.
        assertEquals(Arrays.asList("结算方式不能为空。", "结算日期不能为空。"), messages(run("buysettle", "tm_bond_fix", "BF-002")));
        assertTrue(run("buysettle", "tm_bond_fix", "BF-001").isSuccess());
        assertEquals(Arrays.asList("结算方式不能为空。"), messages(run("buysettle", "tm_structdeposit", "SD-003")));
    }

    @Test
    void buySettleOfRateSwapsTakesAnAuditedCurrencySwapWithActualExchange() {
        // RS-001 passes as it stands. Clearing two fields then gives two messages, and marking it
        // buy-settled gives a third refusal.
        assertTrue(run("buysettle", "tm_rateswap", "RS-001").isSuccess());
        assertEquals(Arrays.asList("只能对货币互换并且期初本金交换是实际本金的单据进行结算。"), messages(run("buysettle", "tm_rateswap", "RS-002")));
        set("tm_rateswap", "RS-001", "plcurrency", null);
        set("tm_rateswap", "RS-001", "recsettletype", "");
        assertEquals(Arrays.asList("结算方式不能为空。", "损益币种不能为空。"), messages(run("buysettle", "tm_rateswap", "RS-001")));
        set("tm_rateswap", "RS-001", "isbuysettle", true);
        assertEquals(Arrays.asList("只能对没有买入结算的单据进行结算，请重新选择数据。"), messages(run("buysettle", "tm_rateswap", "RS-001")));
    }

    @Test
    void payOrReceiptBillChecksFollowTheSettleAmountsSignAndDownstreamBills() {
        // OP-001's settle amount is negative, so a pay bill passes and a receipt bill is refused.
        // OP-003 already has a pay bill.
        assertTrue(run("pushpaybill", "tm_forex_options", "OP-001").isSuccess());
        assertEquals(Arrays.asList("结算金额为负数，无法生成收款单。"), messages(run("pushrecbill", "tm_forex_options", "OP-001")));
        assertEquals(Arrays.asList("下游已经存在付款单，不允许再次生成。"), messages(run("pushpaybill", "tm_forex_options", "OP-003")));
        set("tm_forex_options", "OP-002", "billstatus", "B");
        // With status B, OP-002 gets the audit message ahead of the zero-fee message.
        assertEquals(Arrays.asList("只能对已审核的单据进行操作。", "交易单据期权费为0，无需进行结算操作。"),
                messages(run("pushpaybill", "tm_forex_options", "OP-002")));
    }

    @Test
    void payOrReceiptBillChecksOfSwapsAndDeposits() {
        // RS-002 is refused, as in the buy settlement test.
        assertEquals(Arrays.asList("只能对期初本金交换为实际本金的货币互换单据进行操作。"), messages(run("pushpaybill", "tm_rateswap", "RS-002")));
        assertTrue(run("pushpaybill", "tm_rateswap", "RS-001").isSuccess());
        // SD-003 passes once, then gets two messages after it is set buy-settled and moved to
        // status D.
        assertTrue(run("pushrecbill", "tm_structdeposit", "SD-003").isSuccess());
        set("tm_structdeposit", "SD-003", "isbuysettle", true);
        set("tm_structdeposit", "SD-003", "billstatus", "D");
        assertEquals(Arrays.asList("只能对已审核的单据进行操作。", "只能对没有买入结算的单据进行操作。"),
                messages(run("pushrecbill", "tm_structdeposit", "SD-003")));
    }
}
