/*
 * Checks limit bills and limit change bills of sample.json through save, submit, unaudit and
 * audit, comparing the full message list of each refused operation. A refusal gathers every
 * problem of the bill into one list rather than stopping at the first. The change tests cover
 * three cases. A second change cannot be saved while one on the same limit is still open. A change
 * cannot go below the used amount. An audited change rewrites the limit row, the usage ratio and
 * the change history.
 */
package kd.tmc.tm.business.reqlimit;

import static kd.tmc.tm.business.TestData.bill;
import static kd.tmc.tm.business.TestData.messages;
import static kd.tmc.tm.business.TestData.run;
import static kd.tmc.tm.business.TestData.set;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.tm.business.TestData;

/** J1-J6: limit bills and limit changes on the sample data. */
class ReqLimitJobsTest {

    @BeforeEach
    void load() throws Exception {
        TestData.load("sample.json");
    }

    @Test
    void saveRefusesEmptyBillNoAndSavesGoodBill() {
        // Bill 203 has no bill number and so cannot be found by number. It is saved by id instead.
        OperationResult noNumber = OperationServiceHelper.executeOperate("save", "tm_reqlimit", new Object[]{203L}, OperateOption.create());
        assertEquals(Arrays.asList("“单据编号”不能为空。"), messages(noNumber));
        assertTrue(run("save", "tm_reqlimit", "LIM-005").isSuccess());
        // A good save leaves the limit bill in status A.
        assertEquals("A", bill("tm_reqlimit", "LIM-005").getString("billstatus"));
    }

    @Test
    void submitReportsEveryProblemOfTheBill() {
        // LIM-002 breaks two rules and gets both messages from one submit.
        assertEquals(Arrays.asList("额度到期日有值，额度生效日不能为空。", "请填写额度信息分录。"), messages(run("submit", "tm_reqlimit", "LIM-002")));
        run("save", "tm_reqlimit", "LIM-005");
        // After saving, LIM-005's submit fails twice: one row has an empty currency or amount, and
        // a currency is repeated.
        assertEquals(Arrays.asList("请注意，额度信息分录中的额度币别和申请额度不能为空。", "额度信息分录的额度币种不能重复。"),
                messages(run("submit", "tm_reqlimit", "LIM-005")));
    }

    @Test
    void unauditRefusedWhileChangesOrNotesUseTheLimit() {
        // LIM-001 is tied to change CHG-001 and is also used by a request, so both reasons come
        // back together.
        assertEquals(Arrays.asList("外汇交易额度单“LIM-001”已关联额度变更单“CHG-001”，请检查。", "外汇交易额度单已被交易申请单使用，反审核失败。"),
                messages(run("unaudit", "tm_reqlimit", "LIM-001")));
        // With nothing used, the notes that name the limit are listed instead.
        set("tm_reqlimit", "LIM-004", "entryentity", "useamt", BigDecimal.ZERO);
        // The change-bill message still comes first. Only the second message differs from
        // LIM-001's case.
        assertEquals(Arrays.asList("外汇交易额度单“LIM-004”已关联额度变更单“CHG-002”，请检查。", "额度单已被“RN-002,RN-003”申请单关联，不能反审核。"),
                messages(run("unaudit", "tm_reqlimit", "LIM-004")));
    }

    @Test
    void changeSaveRefusesASecondChangeInFlight() {
        DynamicObject change = BusinessDataServiceHelper.newDynamicObject("tm_reqlimitchgapply");
        change.set("billno", "CHG-003");
        // Limit 201 is LIM-001, as the message shows, and CHG-001 is still open on it. The save is
        // refused and CHG-003 is never stored.
        change.set("reqlimit", 201L);
        OperationResult result = OperationServiceHelper.executeOperate("save", "tm_reqlimitchgapply", new DynamicObject[]{change}, OperateOption.create());
        assertEquals(Arrays.asList("外汇交易额度单“LIM-001”已关联在途的额度变更单“CHG-001”，请检查。"), messages(result));
        assertFalse(QueryServiceHelper.exists("tm_reqlimitchgapply", new QFilter("billno", "=", "CHG-003").toArray()));
    }

    @Test
    void changeSubmitRefusesALimitBelowTheUsedAmount() {
        // CHG-001 asks for a limit below LIM-001's used amount. Submit is refused and the change
        // stays in status A.
        OperationResult result = run("submit", "tm_reqlimitchgapply", "CHG-001");
        assertEquals(Arrays.asList("申请额度应该大于或等于已用额度，请检查。"), messages(result));
        assertEquals("A", bill("tm_reqlimitchgapply", "CHG-001").getString("billstatus"));
    }

    @Test
    void changeAuditAppliesItToTheLimitAndItsUsage() {
        assertTrue(run("submit", "tm_reqlimitchgapply", "CHG-002").isSuccess());
        assertTrue(run("audit", "tm_reqlimitchgapply", "CHG-002").isSuccess());
        DynamicObject limit = bill("tm_reqlimit", "LIM-004");
        DynamicObject row = limit.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(0, new BigDecimal("1000000").compareTo(row.getBigDecimal("limitamt")));
        // A limit of 1,000,000 with 800,000 remaining means 200,000 stays in use after the change.
        assertEquals(0, new BigDecimal("800000").compareTo(row.getBigDecimal("remainamt")));
        assertTrue(limit.getBoolean("ischanged"));
        assertEquals("2027-03-31", new java.text.SimpleDateFormat("yyyy-MM-dd").format(limit.getDate("setenddate")));
        DynamicObject use = BusinessDataServiceHelper.loadSingle(302L, "tm_reqlimit_use");
        // Audit also recomputes usage row 302's ratio, here to 15.
        assertEquals(0, new BigDecimal("15").compareTo(use.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("useamtratio")));
        DynamicObject history = QueryServiceHelper.queryOne("fbp_changehistory", "sourcebillno,targetid,before", null);
        assertEquals("CHG-002", history.getString("sourcebillno"));
        // The history's before text is JSON holding the old limit amount of 800,000, so the change
        // raised the limit by 200,000.
        assertTrue(history.getString("before").contains("\"limitamt\":800000"));
    }
}
