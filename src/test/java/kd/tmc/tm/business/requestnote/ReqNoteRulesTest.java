/*
 * Breaks one request note rule at a time and compares the messages of save, submit, update or
 * abandon with the expected list. The bill is changed through TestData.set, or by editing a loaded
 * bill and calling SaveServiceHelper.update. Edits inside a test carry over to the later runs, so
 * a test resets a field before it breaks the next one, as submitChecksRowsDatesAndAmounts does
 * with spbizdate. Swap rows are compared as single strings built by tally.
 */
package kd.tmc.tm.business.requestnote;

import static kd.tmc.tm.business.TestData.bill;
import static kd.tmc.tm.business.TestData.messages;
import static kd.tmc.tm.business.TestData.run;
import static kd.tmc.tm.business.TestData.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Values;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.tm.business.TestData;

/** The rules and error paths under the request note jobs, on stubs/data/reqnote.json. */
class ReqNoteRulesTest {

    @BeforeEach
    void load() throws Exception {
        TestData.load("reqnote.json");
    }

    /** A swap row's currency, pushed, rest and finished amounts, as "currency:pushed:rest:finished". */
    private static String tally(DynamicObject row) {
        // For example, currency 2 with 4000 pushed, 6000 rest and 4000 finished gives
        // "2:4000:6000:4000". Trailing zeros are stripped so that scale does not matter.
        return row.getLong("swap_currency") + ":" + row.getBigDecimal("swap_pushed_amt").stripTrailingZeros().toPlainString()
                + ":" + row.getBigDecimal("swap_rest_amt").stripTrailingZeros().toPlainString()
                + ":" + row.getBigDecimal("swap_finished_amt").stripTrailingZeros().toPlainString();
    }

    @Test
    void saveRefusedWhenTheNoteChangedSinceItWasLoaded() {
        // The copy is given an older modifytime than the one then written to the store. The
        // operation gets the copy itself rather than a bill number, so the save sees the mismatch.
        DynamicObject loaded = bill("tm_reqnote", "RN-101");
        loaded.set("modifytime", Values.parseDate("2026-03-01 09:00:00"));
        set("tm_reqnote", "RN-101", "modifytime", Values.parseDate("2026-03-02 09:00:00"));
        assertEquals(Arrays.asList("该单据的数据已发生变化，请刷新后再试。"), messages(OperationServiceHelper.executeOperate("save",
                "tm_reqnote", new DynamicObject[]{loaded}, OperateOption.create())));
    }

    @Test
    void submitChecksRowsDatesAndAmounts() {
        set("tm_reqnote", "RN-106", "billstatus", "A");
        set("tm_reqnote", "RN-106", "forwardinfo", "deliverydate", null);
        // The forward rows lose their delivery dates, and a new row gets only a business date. The
        // delivery-date message is expected twice and the missing buy or sell amount message once.
        DynamicObject forward = bill("tm_reqnote", "RN-106");
        forward.getDynamicObjectCollection("forwardinfo").addNew().set("fobizdate", new Date());
        SaveServiceHelper.update(forward);
        assertEquals(Arrays.asList("交割日不能为空。", "交割日不能为空。", "买入金额和卖出金额至少填一个。"),
                messages(run("submit", "tm_reqnote", "RN-106")));
        set("tm_reqnote", "RN-101", "spotinfo", "spbizdate", Values.parseDate("2027-01-05"));
        // A trade date of 2027-01-05 is outside the limit's validity period. The next step sets it
        // back and instead moves the delivery date past the limit's trade duration. The last step
        // clears the product type, whose message names the bill.
        assertEquals(Arrays.asList("交易日不在外汇交易额度单的有效区间内，请修改单据。"), messages(run("submit", "tm_reqnote", "RN-101")));
        set("tm_reqnote", "RN-101", "spotinfo", "spbizdate", Values.parseDate("2026-03-05"));
        set("tm_reqnote", "RN-101", "spotinfo", "spotapplydeliverydate", Values.parseDate("2027-07-01"));
        assertEquals(Arrays.asList("交割日不在外汇交易额度单的交易存续期内，请修改单据。"), messages(run("submit", "tm_reqnote", "RN-101")));
        set("tm_reqnote", "RN-101", "producttype", null);
        assertEquals(Arrays.asList("单据RN-101：“产品类型”不能为空。"), messages(run("submit", "tm_reqnote", "RN-101")));
    }

    @Test
    void submitCountsTheNotesOfOneLimitTogether() {
        // 100000 and 650000 USD each fit in the 700000 left, together they do not.
        set("tm_reqnote", "RN-105", "spotinfo", "spotamountin", new BigDecimal("650000"));
        // Submitted in one batch, both notes count against the same limit: 100000 + 650000 =
        // 750000, which is more than 700000, so each note gets the shortage message.
        String message = "外汇交易额度单LIM-101的USD对应的剩余额度不足，无法提交，请修改单据。";
        assertEquals(Arrays.asList(message, message), messages(run("submit", "tm_reqnote", "RN-101", "RN-105")));
        // a row selling without a currency gets its own message beside the shortage
        set("tm_reqnote", "RN-101", "spotinfo", "spotamountout", BigDecimal.ONE);
        set("tm_reqnote", "RN-101", "spotinfo", "spotcurrencytypeout", null);
        // The row-level message for the missing sell currency comes ahead of the two shortage
        // messages. Submitted alone, RN-105's 650000 fits, so it passes.
        assertEquals(Arrays.asList("单据RN-101：即期交易信息第1行“卖出币种”不能为空。", message, message),
                messages(run("submit", "tm_reqnote", "RN-101", "RN-105")));
        assertTrue(run("submit", "tm_reqnote", "RN-105").isSuccess());
    }

    @Test
    void submitRefusesWhatTheLimitDoesNotCover() {
        set("tm_reqnote", "RN-104", "billstatus", "A");
        set("tm_reqnote", "RN-105", "spotinfo", "spotcurrencytypein", 4L);
        // RN-104 is back in status A but still holds usage on LIM-101. RN-105's buy currency is
        // changed to 4, which the limit does not carry.
        assertEquals(Arrays.asList("单据已经占用过外汇额度单LIM-101。",
                "交易申请单的HKD交易币种与选定的外汇交易额度单LIM-101的额度币种不一致，无法提交，请修改单据。"),
                messages(run("submit", "tm_reqnote", "RN-104", "RN-105")));
        DynamicObject limit = bill("tm_reqlimit", "LIM-101");
        // Removing the limit's first product type leaves RN-101's product type uncovered.
        limit.getDynamicObjectCollection("producttype").remove(0);
        SaveServiceHelper.update(limit);
        assertEquals(Arrays.asList("外汇交易额度单的产品类型不包含该产品类型，请选择其他的额度单。"), messages(run("submit", "tm_reqnote", "RN-101")));
    }

    @Test
    void swapFarLegFollowsItsNearLeg() {
        // After save, both legs show 0 pushed and a rest of 10000.
        assertTrue(run("save", "tm_reqnote", "RN-108").isSuccess());
        DynamicObjectCollection rows = bill("tm_reqnote", "RN-108").getDynamicObjectCollection("swapsinfo");
        assertEquals(Arrays.asList("2:0:10000:0", "2:0:10000:0"), Arrays.asList(tally(rows.get(0)), tally(rows.get(1))));
        // Only the near leg has a trade (4000 USD, finished); the far leg takes the near leg's tally.
        assertTrue(run("update", "tm_reqnote", "RN-108").isSuccess());
        rows = bill("tm_reqnote", "RN-108").getDynamicObjectCollection("swapsinfo");
        assertEquals(Arrays.asList("2:4000:6000:4000", "2:4000:6000:4000"), Arrays.asList(tally(rows.get(0)), tally(rows.get(1))));
    }

    @Test
    void closeNeedsTheProductTypeAndTheRowCurrencies() {
        set("tm_reqnote", "RN-103", "spotinfo", "spotcurrencytypein", null);
        // Each abandon is refused on a blank field. The check that follows shows RN-103 is not
        // closed and its trade FX-102 is not abandoned.
        assertEquals(Arrays.asList("单据RN-103：即期交易信息第1行“买入币种”不能为空。"), messages(run("abandon", "tm_reqnote", "RN-103")));
        set("tm_reqnote", "RN-106", "producttype", null);
        assertEquals(Arrays.asList("单据RN-106：“产品类型”不能为空。"), messages(run("abandon", "tm_reqnote", "RN-106")));
        assertEquals(Arrays.asList(false, false), Arrays.asList(bill("tm_reqnote", "RN-103").getBoolean("abandoned"),
                bill("tm_forex", "FX-102").getBoolean("abandoned")));
    }
}
