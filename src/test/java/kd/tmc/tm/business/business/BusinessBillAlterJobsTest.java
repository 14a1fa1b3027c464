package kd.tmc.tm.business.business;

import static kd.tmc.tm.business.TestData.bill;
import static kd.tmc.tm.business.TestData.messages;
import static kd.tmc.tm.business.TestData.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.tm.business.TestData;

/** J36: altering a forward's audited defer bill, on the data of rateswap.json. */
class BusinessBillAlterJobsTest {

    @BeforeEach
    void load() throws Exception {
        TestData.load("rateswap.json");
    }

    @Test
    void alterMovesTheRecordPlRowAndCashFlowsToTheNewDeliveryAndRate() {
        assertTrue(run("alter", "tm_businessbill", "BB-DF-1").isSuccess());
        Date delivery = Values.parseDate("2027-04-15");
        DynamicObject record = BusinessDataServiceHelper.loadSingle(7102L, "tm_bizrecord");
        assertEquals(delivery, record.getDate("bizDate"));
        assertEquals(0, new BigDecimal("7.18").compareTo(record.getBigDecimal("exRate")));
        DynamicObject pl = BusinessDataServiceHelper.loadSingle(7301L, "tbo_plinfo");
        assertEquals(delivery, pl.getDate("adjustdeliverydate"));
        assertEquals(0, new BigDecimal("718000").compareTo(pl.getBigDecimal("sellamount")));
        for (String formId : new String[]{"tm_cashflow", "tm_cashflow_bak"}) {
            for (long id : formId.equals("tm_cashflow") ? new long[]{7401L, 7403L} : new long[]{7501L, 7503L}) {
                DynamicObject flow = BusinessDataServiceHelper.loadSingle(id, formId);
                assertEquals(delivery, flow.getDate("cfpaydate"));
                assertEquals(0, new BigDecimal("7.18").compareTo(flow.getDynamicObjectCollection("entrys").get(0).getBigDecimal("cffixrate")));
            }
        }
        // the sell leg of a buy trade pays the new quote amount
        assertEquals(0, new BigDecimal("-718000").compareTo(BusinessDataServiceHelper.loadSingle(7403L, "tm_cashflow").getBigDecimal("cfpayamount")));
        assertEquals(0, new BigDecimal("-718000").compareTo(BusinessDataServiceHelper.loadSingle(7503L, "tm_cashflow_bak").getBigDecimal("cfpayamount")));
    }

    @Test
    void alterIsRefusedWithoutItsFieldsOrOnceTheRecordIsUsedOrAccrued() throws Exception {
        DynamicObject bizBill = bill("tm_businessbill", "BB-DF-1");
        bizBill.set("deliverydate", null);
        bizBill.set("spotrate_dey", BigDecimal.ZERO);
        SaveServiceHelper.update(bizBill);
        assertEquals(Arrays.asList("请按要求填写“交割汇率”。", "请按要求填写“调整后交割日”。"), messages(run("alter", "tm_businessbill", "BB-DF-1")));

        TestData.load("rateswap.json");
        DynamicObject later = BusinessDataServiceHelper.newDynamicObject("tm_businessbill");
        later.set("billno", "BB-EX-1");
        later.set("bizrecordid", 7102L);
        SaveServiceHelper.save(new DynamicObject[]{later});
        DynamicObject provision = BusinessDataServiceHelper.newDynamicObject("tbo_pl_provision");
        provision.getDynamicObjectCollection("entryentity").addNew().set("plinfo", 7301L);
        SaveServiceHelper.save(new DynamicObject[]{provision});
        assertEquals(Arrays.asList("该展期后续已发生其他生命周期操作，不允许变更。", "该展期已执行损益计提，不允许变更。"),
                messages(run("alter", "tm_businessbill", "BB-DF-1")));
        assertEquals(Values.parseDate("2027-03-15"), BusinessDataServiceHelper.loadSingle(7102L, "tm_bizrecord").getDate("bizDate"));
    }
}
