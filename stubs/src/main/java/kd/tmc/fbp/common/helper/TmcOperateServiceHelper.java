/*
 * Stand-in for the treasury base library's operation helper: runs an operation through the
 * stand-in platform and hands back its result instead of throwing, and joins a result's messages
 * into one text.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    public static OperationResult execOperateWithoutThrow(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, pks, option);
    }

    /** The result's message, then every validator message and every other message, one a line. */
    public static String decodeErrorMsg(OperationResult result) {
        List<String> messages = new ArrayList<>();
        if (result.getMessage() != null && !result.getMessage().isEmpty()) {
            messages.add(result.getMessage());
        }
        result.getValidateResult().getValidateErrors().forEach(v -> v.getAllErrorInfo().forEach(e -> messages.add(e.getMessage())));
        result.getAllErrorInfo().forEach(e -> messages.add(e.getMessage()));
        return String.join("\n", messages);
    }
}
