/*
 * The stand-in platform's start: does the platform's part as a user who selects bills in a list
 * and presses an operation's button. Usage: DATA.json FORMID OPERATION BILLNO...
 * A bill is named by its number or, when it has none, by its id. It reads DATA.json into the store, runs the operation on the named bills, prints whether it
 * succeeded and every message with its bill number, writes the store back to DATA.json and exits
 * 1 on failure.
 */
package kd.bos.host;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Main {
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.err.println("Usage: DATA.json FORMID OPERATION BILLNO...");
            System.exit(2);
        }
        Path file = Paths.get(args[0]);
        String formId = args[1];
        DataStore.read(file);
        List<Object> ids = new ArrayList<>();
        for (int i = 3; i < args.length; i++) {
            Object id = idOf(formId, args[i]);
            if (id == null) {
                System.err.println("No bill " + args[i] + " in " + formId + ".");
                System.exit(2);
            }
            ids.add(id);
        }
        OperationResult result = OperationServiceHelper.executeOperate(args[2], formId, ids.toArray(), OperateOption.create());
        System.out.println(result.isSuccess() ? "OK" : "FAILED");
        if (result.getMessage() != null && !result.getMessage().isEmpty()) {
            System.out.println(result.getMessage());
        }
        result.getValidateResult().getValidateErrors().forEach(v -> v.getAllErrorInfo().forEach(e -> print(formId, e)));
        result.getAllErrorInfo().forEach(e -> print(formId, e));
        DataStore.write(file);
        System.exit(result.isSuccess() ? 0 : 1);
    }

    /** The bill with this number, or, for a bill without a number, the bill with this id. */
    private static Object idOf(String formId, String billNo) {
        for (DynamicObject bill : DataStore.rows(formId)) {
            if (billNo.equals(bill.getString("billno")) || billNo.equals(String.valueOf(bill.getPkValue()))) {
                return bill.getPkValue();
            }
        }
        return null;
    }

    private static void print(String formId, OperateErrorInfo error) {
        DynamicObject bill = DataStore.loadSingle(formId, error.getPkValue());
        String name = bill != null && bill.containsProperty("billno") && !bill.getString("billno").isEmpty()
                ? bill.getString("billno") : String.valueOf(error.getPkValue());
        System.out.println(name + ": " + error.getMessage());
    }
}
