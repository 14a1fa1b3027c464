/*
 * Runs the alter operation of tm_businessbill against data files read into the store, each case
 * starting with TestData.load. The cases save new values on a defer bill, run alter through
 * TestData.run with the bill's id, and read back the business record, profit and loss info and
 * cash flows found by the bill's id to check they follow the new delivery date, rate and amount.
 * The last case checks the refusal messages in the order TestData.messages collects them.
 */
package kd.tmc.tm.business.business;

import static kd.tmc.tm.business.TestData.bill;
import static kd.tmc.tm.business.TestData.messages;
import static kd.tmc.tm.business.TestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.tm.business.TestData;

/** J36: altering a forward's or a swap's audited defer bill, on the data of rateswap.json and cashflow.json. */
class BusinessBillAlterJobsTest {

    @Test
    void alterMovesTheDeferOfAFinishedInitializationToTheNewDeliveryAndRate() throws Exception {
        TestData.load("init.json");
        DynamicObject init = bill("tm_forexfwd_init", "INIT-001");
        // Only the operate row with id 11021 is kept, so the initialization works on that single
        // row.
        init.getDynamicObjectCollection("operateentity").removeIf(row -> row.getLong("id") != 11021L);
        SaveServiceHelper.update(init);
        assertTrue(run("initialize", "tm_forexfwd_init", "INIT-001").isSuccess());
        DynamicObject defer = bill("tm_businessbill", "BB-0001");
        // The new delivery date, rate and sell amount are saved before alter, which gets only the
        // bill's id and so reads them from the store.
        defer.set("deliverydate", Values.parseDate("2026-10-09"));
        defer.set("spotrate_dey", new BigDecimal("7.2"));
        defer.set("bizamt2", new BigDecimal("4320000"));
        SaveServiceHelper.update(defer);

        assertTrue(run("alter", "tm_businessbill", "BB-0001").isSuccess());
        Date delivery = Values.parseDate("2026-10-09");
        // The record and the profit and loss info are found by srcbizbill equal to the defer
        // bill's id, so they are the ones tied to this defer.
        DynamicObject record = BusinessDataServiceHelper.loadSingle("tm_bizrecord", "id", new QFilter("srcbizbill", "=", defer.getPkValue()).toArray());
        assertEquals(delivery, record.getDate("bizDate"));
        assertEquals(0, new BigDecimal("7.2").compareTo(record.getBigDecimal("exRate")));
        DynamicObject pl = BusinessDataServiceHelper.loadSingle("tbo_plinfo", "id", new QFilter("srcbizbill", "=", defer.getPkValue()).toArray());
        assertEquals(delivery, pl.getDate("adjustdeliverydate"));
        assertEquals(0, new BigDecimal("4320000").compareTo(pl.getBigDecimal("sellamount")));
        QFilter flows = new QFilter("cfbizrecordid", "=", record.getPkValue());
        // Both forms must hold the same two flows, each paying on the new delivery date.
        for (String formId : new String[]{"tm_cashflow", "tm_cashflow_bak"}) {
            DynamicObject[] rows = BusinessDataServiceHelper.load(formId, "id", flows.toArray());
            assertEquals(2, rows.length);
            for (DynamicObject flow : rows) {
                assertEquals(delivery, flow.getDate("cfpaydate"));
                // the sell leg of a buy trade pays the new amount
                if ("sell".equals(flow.getString("cfdirection"))) {
                    // The sell flow pays out, so its amount is the negated 4320000.
                    assertEquals(0, new BigDecimal("-4320000").compareTo(flow.getBigDecimal("cfpayamount")));
                }
            }
        }
    }

    @Test
    void aSwapLegsDeferMovesThatLegsFlowsAloneAndAltersThemWithTheBillsAmount() throws Exception {
        // operate, the leg's flow number, and the follow-up sell flow's pay amount on a buy trade
        for (String[] leg : new String[][]{{"defer_f", "2", "716000"}, {"defer_n", "1", "-716000"}}) {
            // Each leg reloads cashflow.json, so the second pass does not see the record, flows or
            // audited bill of the first.
            TestData.load("cashflow.json");
            // tradecfg runs before the trade's record (tradeBillId 5301) is queried; that record's
            // id becomes the defer's bizrecordid.
            assertTrue(run("tradecfg", "tm_forex_swaps", "SW-001").isSuccess());
            Object srcRecordId = QueryServiceHelper.queryOne("tm_bizrecord", "id", new QFilter("tradeBillId", "=", 5301L).toArray()).get("id");
            DynamicObject defer = bill("tm_businessbill", "BB-001");
            defer.set("operate", leg[0]);
            defer.set("tradebill", 5301L);
            defer.set("protecttype", 903L);
            defer.set("bizrecordid", srcRecordId);
            defer.set("bizamt1", new BigDecimal("100000"));
            defer.set("bizamt2", new BigDecimal("716000"));
            defer.set("exrate_src", new BigDecimal("7.15"));
            defer.set("spotrate_dey", new BigDecimal("7.16"));
            defer.set("deliverydate", Values.parseDate("2026-11-04"));
            SaveServiceHelper.update(defer);
            for (String op : new String[]{"save", "submit", "audit"}) {
                // The bill passes save, submit and audit in that order; the operation's name is
                // the failure message.
                assertTrue(run(op, "tm_businessbill", "BB-001").isSuccess(), op);
            }
            TestData.set("tm_businessbill", "BB-001", "deliverydate", Values.parseDate("2026-12-04"));
            assertTrue(run("alter", "tm_businessbill", "BB-001").isSuccess());
            DynamicObject record = BusinessDataServiceHelper.loadSingle("tm_bizrecord", "id", new QFilter("srcbizbill", "=", defer.getPkValue()).toArray());
            assertEquals(Values.parseDate("2026-12-04"), record.getDate("bizDate"));
            // Only the delivery date changed after audit, and restAmt must stay at bizamt1,
            // 100000.
            TestData.assertAmount("100000", record.getBigDecimal("restAmt"));
            DynamicObject[] moved = BusinessDataServiceHelper.load("tm_cashflow", "id", new QFilter("cfbizrecordid", "=", record.getPkValue()).toArray());
            assertEquals(2, moved.length);
            for (DynamicObject flow : moved) {
                // Both moved flows carry the leg's flow number: 2 for defer_f, 1 for defer_n.
                assertEquals(leg[1], flow.getString("billno"));
                if ("sell".equals(flow.getString("cfdirection"))) {
                    TestData.assertAmount(leg[2], flow.getBigDecimal("cfpayamount"));
                }
            }
            // the other leg's flows stay whole on the trade's record
            for (DynamicObject flow : BusinessDataServiceHelper.load("tm_cashflow", "id", new QFilter("cfbizrecordid", "=", srcRecordId).toArray())) {
                // On the trade's record a flow of the deferred leg must pay zero and a flow of the
                // other leg a nonzero amount; leg[0] names the failing pass.
                assertEquals(leg[1].equals(flow.getString("billno")), flow.getBigDecimal("cfpayamount").signum() == 0, leg[0]);
            }
        }
    }

    @Test
    void alterIsRefusedWithoutItsFieldsOrOnceTheRecordIsUsedOrAccrued() throws Exception {
        TestData.load("rateswap.json");
        DynamicObject bizBill = bill("tm_businessbill", "BB-DF-1");
        bizBill.set("deliverydate", null);
        // A zero rate counts as unfilled just as the null date does, so both messages come back.
        bizBill.set("spotrate_dey", BigDecimal.ZERO);
        SaveServiceHelper.update(bizBill);
        assertEquals(Arrays.asList("请按要求填写“交割汇率”。", "请按要求填写“调整后交割日”。"), messages(run("alter", "tm_businessbill", "BB-DF-1")));

        // Reloading gives the bill its date and rate again, so only the two new refusals apply.
        TestData.load("rateswap.json");
        DynamicObject later = BusinessDataServiceHelper.newDynamicObject("tm_businessbill");
        later.set("billno", "BB-EX-1");
        // A later bill on record 7102 and a provision row on plinfo 7301 set up the two conditions
        // the messages below name.
        later.set("bizrecordid", 7102L);
        SaveServiceHelper.save(new DynamicObject[]{later});
        DynamicObject provision = BusinessDataServiceHelper.newDynamicObject("tbo_pl_provision");
        provision.getDynamicObjectCollection("entryentity").addNew().set("plinfo", 7301L);
        SaveServiceHelper.save(new DynamicObject[]{provision});
        assertEquals(Arrays.asList("该展期后续已发生其他生命周期操作，不允许变更。", "该展期已执行损益计提，不允许变更。"),
                messages(run("alter", "tm_businessbill", "BB-DF-1")));
        // Record 7102 keeps its date, so the refused alter changed nothing there.
        assertEquals(Values.parseDate("2027-03-15"), BusinessDataServiceHelper.loadSingle(7102L, "tm_bizrecord").getDate("bizDate"));
    }
}
