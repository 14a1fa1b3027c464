package kd.tmc.tm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.query.QFilter;

/** Loads a data file of stubs/data into the store and runs operations as the start does. */
public final class TestData {
    private TestData() {
    }

    public static void load(String file) throws Exception {
        DataStore.read(Paths.get("stubs/data", file));
    }

    public static DynamicObject bill(String formId, String billNo) {
        return BusinessDataServiceHelper.loadSingle(formId, "id", new QFilter("billno", "=", billNo).toArray());
    }

    public static OperationResult run(String opKey, String formId, String... billNos) {
        List<Object> ids = new ArrayList<>();
        for (String billNo : billNos) {
            ids.add(bill(formId, billNo).getPkValue());
        }
        return OperationServiceHelper.executeOperate(opKey, formId, ids.toArray(), OperateOption.create());
    }

    /** Sets a field of the stored bill, as a user editing the bill would. */
    public static void set(String formId, String billNo, String field, Object value) {
        set(formId, billNo, null, field, value);
    }

    /** Sets a field of the stored bill's first row of the entry (of the bill itself when entry is null). */
    public static void set(String formId, String billNo, String entry, String field, Object value) {
        DynamicObject bill = bill(formId, billNo);
        (entry == null ? bill : bill.getDynamicObjectCollection(entry).get(0)).set(field, value);
        SaveServiceHelper.update(bill);
    }

    public static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), "expected " + expected + " but was " + actual);
    }

    /** The result's message and every validator and operation message. */
    public static List<String> messages(OperationResult result) {
        List<String> messages = new ArrayList<>();
        if (result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        result.getValidateResult().getValidateErrors().forEach(v -> v.getAllErrorInfo().forEach(e -> messages.add(e.getMessage())));
        result.getAllErrorInfo().forEach(e -> messages.add(e.getMessage()));
        return messages;
    }
}
