/*
 * Stand-in for the platform's operation result as handed to a service's onReturnOperation.
 */
package kd.bos.entity.operate;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public interface IOperationResult {
    boolean isSuccess();

    String getMessage();

    List<OperateErrorInfo> getAllErrorInfo();

    void addErrorInfo(OperateErrorInfo errorInfo);
}
