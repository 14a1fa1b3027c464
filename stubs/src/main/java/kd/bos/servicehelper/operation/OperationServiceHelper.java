/*
 * Stand-in for the platform's operation service: runs an operation of a form as the form's
 * metadata registers it. It loads the bills, numbers the unnumbered bills of a save by the form's
 * coding rule (when it has one), runs the platform's status check of the operation's
 * type and each validator (bills that get an error are dropped), then each service's process,
 * the operation's own action (save, submit, audit, unsubmit, unaudit, statusconvert, delete,
 * pushandsave, donothing), each service's beforeCommit and onReturnOperation. A deleted bill's
 * credit use (cfm_credituse) is given back, as the credit application does. The store is put
 * back as it was when anything throws; the thrown message becomes the result's message.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.DataStore;
import kd.bos.host.FormMetadata;
import kd.bos.host.Paths;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.TcDateUtils;

/**
 * Runs an operation from the form's JSON metadata, not from the platform's operation and plugin
 * registrations. Validators and services are only the class names listed there, built by
 * reflection through a public no-argument constructor. The status check uses a fixed table. A
 * failure puts back an in-memory snapshot rather than rolling back a database transaction.
 */
public class OperationServiceHelper {
    private static final Map<String, String[]> STATUS_RULES = new HashMap<>();

    static {
        // operation type -> the status it takes, the status it gives
        STATUS_RULES.put("submit", new String[]{"A", "B"});
        STATUS_RULES.put("audit", new String[]{"B", "C"});
        STATUS_RULES.put("unsubmit", new String[]{"B", "A"});
        STATUS_RULES.put("unaudit", new String[]{"C", "A"});
        STATUS_RULES.put("delete", new String[]{"A", null});
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
            if (bill == null) {
                result.setSuccess(false);
                result.addErrorInfo(new OperateErrorInfo(String.format("Bill %s of %s does not exist.", pk, entityNumber), ErrorLevel.Error, pk));
            } else {
                bills.add(bill);
            }
        }
        OperationResult run = executeOperate(operationKey, entityNumber, bills.toArray(new DynamicObject[0]), option);
        run.getAllErrorInfo().addAll(0, result.getAllErrorInfo());
        run.setSuccess(run.isSuccess() && result.isSuccess());
        return run;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        JsonObject operation = FormMetadata.getOperation(entityNumber, operationKey);
        if (operation == null) {
            result.setSuccess(false);
            result.setMessage(String.format("Form %s has no operation %s.", entityNumber, operationKey));
            return result;
        }
        Object snapshot = DataStore.snapshot();
        try {
            String type = operation.get("type").getAsString();
            if ("save".equals(type)) {
                Arrays.stream(dataEntities).forEach(OperationServiceHelper::number);
            }
            List<DynamicObject> bills = validate(operation, type, operationKey, dataEntities, operateOption, result);
            DynamicObject[] passed = bills.toArray(new DynamicObject[0]);
            if (passed.length > 0) {
                List<AbstractTmcBizOppService> services = new ArrayList<>();
                for (String name : names(operation, "services")) {
                    // Services are built fresh for each call and given only the option and key
                    // through initialize, which this stub's base class defines; no selector fields
                    // are loaded for them.
                    AbstractTmcBizOppService service = (AbstractTmcBizOppService) Class.forName(name).getDeclaredConstructor().newInstance();
                    service.initialize(operateOption, operationKey);
                    services.add(service);
                }
                if ("save".equals(type)) {
                    Arrays.stream(passed).forEach(DataStore::assignIds);
                }
                for (AbstractTmcBizOppService service : services) {
                    service.process(passed);
                }
                act(operation, type, passed, operateOption, result);
                for (AbstractTmcBizOppService service : services) {
                    service.beforeCommit(passed);
                }
                for (DynamicObject bill : passed) {
                    result.getSuccessPkIds().add(bill.getPkValue());
                }
                for (AbstractTmcBizOppService service : services) {
                    service.onReturnOperation(result);
                }
            }
            if (passed.length < dataEntities.length) {
                result.setSuccess(false);
            }
        } catch (Exception e) {
            // The exception is not rethrown: the snapshot is restored and its message becomes the
            // result's message.
            DataStore.restore(snapshot);
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            result.setSuccess(false);
            result.setMessage(cause.getMessage() == null ? cause.toString() : cause.getMessage());
        }
        return result;
    }

    /** An empty bill number is taken from the form's coding rule, when it has one. */
    private static void number(DynamicObject bill) {
        if (bill.containsProperty("billno") && (bill.getString("billno") == null || bill.getString("billno").trim().isEmpty())) {
            String billNo = CodeRuleServiceHelper.getNumber(bill.getDataEntityType().getName(), bill, null);
            if (billNo != null) {
                bill.set("billno", billNo);
            }
        }
    }

    private static List<String> names(JsonObject operation, String key) {
        List<String> names = new ArrayList<>();
        JsonArray array = operation.getAsJsonArray(key);
        if (array != null) {
            array.forEach(e -> names.add(e.getAsString()));
        }
        return names;
    }

    /** The platform's status check and the registered validators; gives the bills that passed. */
    private static List<DynamicObject> validate(JsonObject operation, String type, String operationKey,
            DynamicObject[] dataEntities, OperateOption option, OperationResult result) throws Exception {
        List<ExtendedDataEntity> alive = new ArrayList<>();
        ValidateResult statusErrors = new ValidateResult();
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject bill = dataEntities[i];
            String[] from = takenStatuses(operation, type);
            String status = bill.containsProperty("billstatus") ? bill.getString("billstatus") : null;
            if (from != null && status != null && !Arrays.asList(from).contains(status)) {
                statusErrors.addErrorInfo(new OperateErrorInfo(ResManager.loadKDString("%s：单据状态为%s，不能执行%s操作。", "", "",
                        bill.containsProperty("billno") ? bill.getString("billno") : bill.getPkValue(), status, operationKey),
                        ErrorLevel.Error, bill.getPkValue()));
            } else {
                alive.add(new ExtendedDataEntity(bill));
            }
        }
        if (!statusErrors.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().addValidateError(statusErrors);
        }
        for (String name : names(operation, "validators")) {
            if (alive.isEmpty()) {
                break;
            }
            AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) Class.forName(name).getDeclaredConstructor().newInstance();
            ExtendedDataEntity[] entities = alive.toArray(new ExtendedDataEntity[0]);
            validator.initialize(entities, option, operationKey);
            validator.validate(entities);
            if (!validator.getValidateResult().getAllErrorInfo().isEmpty()) {
                result.getValidateResult().addValidateError(validator.getValidateResult());
            }
            alive.removeAll(validator.getFalseDataEntities());
        }
        List<DynamicObject> bills = new ArrayList<>();
        alive.forEach(e -> bills.add(e.getDataEntity()));
        return bills;
    }

    private static String[] takenStatuses(JsonObject operation, String type) {
        if (operation.has("from")) {
            JsonArray from = operation.getAsJsonArray("from");
            String[] statuses = new String[from.size()];
            for (int i = 0; i < statuses.length; i++) {
                statuses[i] = from.get(i).getAsString();
            }
            return statuses;
        }
        String[] rule = STATUS_RULES.get(type);
        return rule == null ? null : new String[]{rule[0]};
    }

    /** The operation's own action on the bills that passed. */
    private static void act(JsonObject operation, String type, DynamicObject[] bills, OperateOption option, OperationResult result) {
        String[] rule = STATUS_RULES.get(type);
        for (DynamicObject bill : bills) {
            boolean hasStatus = bill.containsProperty("billstatus");
            switch (type) {
                case "save":
                    if (hasStatus && (bill.getString("billstatus") == null || bill.getString("billstatus").trim().isEmpty())) {
                        bill.set("billstatus", "A");
                    }
                    DataStore.save(bill);
                    break;
                case "submit":
                case "audit":
                case "unsubmit":
                case "unaudit":
                case "statusconvert":
                    if (hasStatus) {
                        bill.set("billstatus", "statusconvert".equals(type) ? operation.get("value").getAsString() : rule[1]);
                    }
                    DataStore.save(bill);
                    break;
                case "delete":
                    DataStore.delete(bill.getDataEntityType().getName(), bill.getPkValue());
                    DeleteServiceHelper.delete("cfm_credituse", new QFilter("sourceBillId", "=", bill.getPkValue()).toArray());
                    break;
                case "pushandsave":
                    // Pushing follows the field map in the operation's metadata instead of the
                    // platform's conversion rules, and links are kept in the in-memory store
                    // rather than the platform's link tables.
                    push(operation, bill, option, result);
                    break;
                case "donothing":
                    break;
                default:
                    throw new KDBizException("Unknown operation type: " + type);
            }
        }
    }

    /**
     * Builds one target bill for each row of the source's entry that holds the operation's row
     * condition ("where") by the operation's field map ("map": target field -> source path,
     * "mapnext": the same on the entry's following row, "values": target field -> fixed value,
     * "swap": the pairs of target fields that trade values when its condition "when" holds, "terms":
     * target field -> the two date fields of the target bill whose term, as the base library's
     * TcDateUtils gives it, it takes), links it to the source and runs the target form's save on
     * it. A condition is a list of alternatives, each a list of [path, comparison, value] that
     * must all hold.
     */
    private static void push(JsonObject operation, DynamicObject source, OperateOption option, OperationResult result) {
        String target = operation.get("target").getAsString();
        String entry = operation.get("entry").getAsString();
        List<DynamicObject> targets = new ArrayList<>();
        DynamicObjectCollection rows = source.getDynamicObjectCollection(entry);
        for (int i = 0; i < rows.size(); i++) {
            Map<String, DynamicObject> bound = new HashMap<>();
            bound.put(entry.toLowerCase(), rows.get(i));
            if (operation.has("where") && !holds(operation.getAsJsonArray("where"), source, bound)) {
                continue;
            }
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(target);
            map(bill, operation.getAsJsonObject("map"), source, bound);
            JsonObject swap = operation.getAsJsonObject("swap");
            if (swap != null && holds(swap.getAsJsonArray("when"), source, bound)) {
                for (JsonElement pair : swap.getAsJsonArray("fields")) {
                    String a = pair.getAsJsonArray().get(0).getAsString();
                    String b = pair.getAsJsonArray().get(1).getAsString();
                    Object value = bill.get(a);
                    bill.set(a, bill.get(b));
                    bill.set(b, value);
                }
            }
            if (operation.has("mapnext")) {
                bound.put(entry.toLowerCase(), i + 1 < rows.size() ? rows.get(i + 1) : null);
                map(bill, operation.getAsJsonObject("mapnext"), source, bound);
            }
            if (operation.has("terms")) {
                for (Map.Entry<String, JsonElement> field : operation.getAsJsonObject("terms").entrySet()) {
                    Date from = bill.getDate(field.getValue().getAsJsonArray().get(0).getAsString());
                    Date to = bill.getDate(field.getValue().getAsJsonArray().get(1).getAsString());
                    if (from != null && to != null) {
                        bill.set(field.getKey(), TcDateUtils.getDiffYMD(from, to));
                    }
                }
            }
            if (operation.has("values")) {
                for (Map.Entry<String, JsonElement> field : operation.getAsJsonObject("values").entrySet()) {
                    bill.set(field.getKey(), field.getValue().getAsString());
                }
            }
            targets.add(bill);
        }
        if (targets.isEmpty()) {
            return;
        }
        // The target bills are saved through this same method, so their save has its own snapshot
        // and validators. A failed save is turned into a thrown message, which makes the outer
        // call restore its snapshot as well.
        OperationResult saved = executeOperate("save", target, targets.toArray(new DynamicObject[0]), option);
        if (!saved.isSuccess()) {
            throw new KDBizException(message(saved));
        }
        for (DynamicObject bill : targets) {
            DataStore.addLink(source.getDataEntityType().getName(), (Long) source.getPkValue(), target, (Long) bill.getPkValue());
        }
    }

    private static void map(DynamicObject bill, JsonObject map, DynamicObject source, Map<String, DynamicObject> bound) {
        for (Map.Entry<String, JsonElement> field : map.entrySet()) {
            bill.set(field.getKey(), Paths.first(source, field.getValue().getAsString(), bound));
        }
    }

    private static boolean holds(JsonArray alternatives, DynamicObject source, Map<String, DynamicObject> bound) {
        for (JsonElement alternative : alternatives) {
            List<QFilter> filters = new ArrayList<>();
            for (JsonElement c : alternative.getAsJsonArray()) {
                JsonArray t = c.getAsJsonArray();
                filters.add(new QFilter(t.get(0).getAsString(), t.get(1).getAsString(), t.get(2).getAsString()));
            }
            if (Paths.matches(source, filters.toArray(new QFilter[0]), bound)) {
                return true;
            }
        }
        return false;
    }

    private static String message(OperationResult result) {
        StringBuilder sb = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        result.getValidateResult().getValidateErrors().forEach(v -> v.getAllErrorInfo().forEach(e -> sb.append(sb.length() > 0 ? "\n" : "").append(e.getMessage())));
        result.getAllErrorInfo().forEach(e -> sb.append(sb.length() > 0 ? "\n" : "").append(e.getMessage()));
        return sb.toString();
    }
}
