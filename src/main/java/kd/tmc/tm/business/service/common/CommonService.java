/*
 * Builds one newline-separated text from an operation result, for showing to the user. The
 * operation's own message comes first, then each validation error message, then every entry of the
 * result's full error list, each followed by a newline.
 */
package kd.tmc.tm.business.service.common;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CommonService {
    /**
   	 * 
   	 * @描述:获取提示内容
   	 * @返回: String
   	 */
   	public static String getErrorMessageFromOpResult(OperationResult operationResult) {
   		StringBuilder strBuilder = new StringBuilder();
   		if (EmptyUtil.isNoEmpty(operationResult.getMessage())) {
   			strBuilder.append(operationResult.getMessage());
   			strBuilder.append("\n");
   		}
   		List<ValidateResult> vResults = operationResult.getValidateResult().getValidateErrors();
   		for (ValidateResult vResult : vResults) {
   			List<OperateErrorInfo> oErrorInfos = vResult.getAllErrorInfo();
   			for (OperateErrorInfo oErrorInfo : oErrorInfos) {
   				strBuilder.append(oErrorInfo.getMessage());
   				strBuilder.append("\n");
   			}
   		}
   
   		List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
   		for (OperateErrorInfo oErrorInfo : allErrorInfo) {
   			strBuilder.append(oErrorInfo.getMessage());
   			strBuilder.append("\n");
   		}
   
   		// An empty string comes back when there is no message and no errors; otherwise the text
   		// always ends with a trailing newline.
   		return strBuilder.toString();
   	}
}
