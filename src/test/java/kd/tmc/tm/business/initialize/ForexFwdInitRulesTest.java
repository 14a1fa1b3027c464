/*
 * Breaks one saving or finishing rule at a time on INIT-001 of init.json and checks the exact
 * messages that save, initialize or uninitialize return. load() keeps the bill in the init field.
 * Each test changes it in memory, and save() first writes it with SaveServiceHelper.update and
 * then runs the save operation, so the operation validates the changed data. The last two tests
 * show that a refused initialize or uninitialize leaves the bill and the trade as they were.
 */
package kd.tmc.tm.business.initialize;

import static kd.tmc.tm.business.TestData.bill;
import static kd.tmc.tm.business.TestData.messages;
import static kd.tmc.tm.business.TestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.tm.business.TestData;

/** The rules that saving a forward initialization rests on. */
class ForexFwdInitRulesTest {
    /**
     * Loaded afresh before each test, so changes in one test are not carried into the next.
     */
    private DynamicObject init;

    @BeforeEach
    void load() throws Exception {
        TestData.load("init.json");
        init = bill("tm_forexfwd_init", "INIT-001");
    }

    /**
     * Returns the save operation's messages, which are empty when it passes. Callers compare the
     * whole list, so an unexpected extra message fails the test.
     */
    private List<String> save() {
        SaveServiceHelper.update(init);
        return messages(run("save", "tm_forexfwd_init", "INIT-001"));
    }

    @Test
    void operatedAmountsAndPositionMustMakeTheDealAmount() {
        // Setting resamt to 1 makes operated amounts plus position differ from the deal amount.
        init.set("resamt", new BigDecimal("1"));
        assertEquals(Arrays.asList("操作金额加持仓金额不等于交易金额，请检查。"), save());
    }

    @Test
    void aNonDeliverableDealWithOneBuySellRowGetsTheEntryMessage() {
        init.set("deliveryway", "non_deliverable");
        init.set("settlecurrency", 1L);
        // Dropping the second buy/sell row leaves one row. A non-deliverable deal with a settle
        // currency does not accept that.
        init.getDynamicObjectCollection("entry_bs").remove(1);
        assertEquals(Arrays.asList("买卖分录数据异常，请检查。"), save());
    }

    @Test
    void closedRowsTakeNoChildrenAndChildrenStayWithinTheirParent() {
        DynamicObjectCollection rows = init.getDynamicObjectCollection("operateentity");
        // Pointing the second row's pid at the third row is refused with one message.
        rows.get(1).set("pid", rows.get(2).get("id"));
        assertEquals(Arrays.asList("序号为“2”的行不允许存在子节点，请检查。"), save());
        // With the first row as parent, the children's 700,000 and 300,000 add up to 1,000,000.
        // That is more than row 1 allows, and the error is reported against row 1.
        rows.get(1).set("pid", rows.get(0).get("id"));
        rows.get(1).set("amount_op", new BigDecimal("700000"));
        rows.get(2).set("amount_op", new BigDecimal("300000"));
        assertEquals(Arrays.asList("生命周期信息第1行的子节点金额合计超出交易金额，请检查。"), save());
    }

    @Test
    void rowDatesAndMethodsFollowTheOperation() {
        DynamicObjectCollection rows = init.getDynamicObjectCollection("operateentity");
        // Only rows 1 and 3 are edited, yet the save returns four messages in row order. Moving
        // row 1's delivery date also puts row 2's operation date out of its range.
        rows.get(0).set("deliverydate_op", rows.get(2).get("deliverydate_op"));
        rows.get(0).set("calcmethod_op", "SrcMinusSwapPips");
        rows.get(2).set("deliverydate_op", init.getDate("bizdate"));
        assertEquals(Arrays.asList("生命周期信息第“1”行：“交割日”应大于“2026-06-02”。",
                "生命周期信息第1行：当生命周期操作为展期时计算方法只能选择“原合约汇率+掉期点”或“先平仓+再开仓”。",
                "生命周期信息第“2”行：“操作日期”需大于或等于“2026-05-20”且小于或等于“2026-06-02”。",
                "生命周期信息第“3”行：“交割日”应大于或等于“2026-06-02”。"), save());
    }

    @Test
    void aSellDealTakesItsBuySideFromTheSecondRowAndItsCreditMustFit() {
        // The direction is flipped on the bill and on both buy/sell rows so the sell deal is
        // consistent and saves with no message.
        init.set("tradedirect", "sell");
        DynamicObjectCollection bs = init.getDynamicObjectCollection("entry_bs");
        bs.get(0).set("direct_bs", "sell");
        bs.get(1).set("direct_bs", "buy");
        assertTrue(save().isEmpty());
        DynamicObject saved = bill("tm_forexfwd_init", "INIT-001");
        // For a sell deal the buy side comes from the second row, so the buy currency is CNY and
        // the sell amount is 1,000,000.
        assertEquals("CNY", saved.getDynamicObject("buycurrency").getString("number"));
        assertEquals(0, new BigDecimal("1000000").compareTo(saved.getBigDecimal("sellamount")));

        // Cutting credit limit 700 to 900,000 makes the next save fail on credit. Only the count
        // of messages is checked.
        DynamicObject limit = BusinessDataServiceHelper.loadSingle(700L, "cfm_creditlimit");
        limit.set("totalAmt", new BigDecimal("900000"));
        SaveServiceHelper.update(limit);
        assertEquals(1, save().size());
    }

    @Test
    void aFailedFinishLeavesTheBillInitializingAndBuildsNothing() {
        save();
        // Deleting the forward trade's code rule makes initialize fail before any trade is
        // numbered.
        DeleteServiceHelper.delete("bos_coderule", new QFilter("entity", "=", "tm_forex_forward").toArray());
        assertEquals(Arrays.asList("请确认已正确设置外汇远期交易单据编码规则，否则无法结束初始化。"), messages(run("initialize", "tm_forexfwd_init", "INIT-001")));
        assertEquals("initializing", bill("tm_forexfwd_init", "INIT-001").getString("initializestatus"));
        // The data already holds one forward trade, so a count of one shows that the failed finish
        // added none. No credit use was written either.
        assertEquals(1, QueryServiceHelper.query("tm_forex_forward", "id", null).size());
        assertFalse(QueryServiceHelper.exists("cfm_credituse", null));
    }

    @Test
    void cancelIsRefusedWhileAnotherBusinessBillUsesTheTrade() {
        save();
        run("initialize", "tm_forexfwd_init", "INIT-001");
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("tm_businessbill");
        // A business bill that the initialization did not create, pointing at FXF-0001, blocks
        // uninitialize. The trade stays in status D.
        other.set("tradebill", bill("tm_forex_forward", "FXF-0001").getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{other});
        assertEquals(Arrays.asList("该初始化单据生成的交易单已在系统中被“交易生命周期管理”单据关联，无法反初始化。"),
                messages(run("uninitialize", "tm_forexfwd_init", "INIT-001")));
        assertEquals("D", bill("tm_forex_forward", "FXF-0001").getString("billstatus"));
    }
}
