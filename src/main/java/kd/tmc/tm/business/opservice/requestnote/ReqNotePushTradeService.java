/*
 * Pushes each forex request-note bill to its trade document by running a product-specific
 * push-and-save operation on the tm_reqnote bill, forwarding this operation's push parameter.
 * Failures don't stop the batch. process records their messages per bill id in errorMap, and
 * onReturnOperation, which runs after process, copies them into the operation result as Info-level
 * entries.
 */
package kd.tmc.tm.business.opservice.requestnote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tbo.common.constant.ParamKeyConst;
import kd.tmc.tm.common.enums.ReqNoteEnum;

public class ReqNotePushTradeService extends AbstractTmcBizOppService {

    /**
     * Holds failure messages keyed by bill id; a list is created only when that bill's first push
     * fails.
     */
    Map<Long, List<String>> errorMap = new HashMap<>();

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("producttype");
        selector.add("producttype.number");
        selector.add("producttype.name");
        return selector;
    }

    public void process(DynamicObject[] entities) throws KDException {
        for (DynamicObject entity : entities) {
            long id = entity.getLong("id");
            DynamicObject productType = entity.getDynamicObject("producttype");
            if(productType!=null){
                String pushOperation = getPushOperation(productType.getString("number"));
                if(EmptyUtil.isNotEmpty(pushOperation)){
                    OperateOption operateOption = OperateOption.create();
                    // The push parameter is copied into the nested operation's options only when
                    // the caller set it, so the pushed operation sees the same value.
                    String pushParamStr = this.getOperationVariable().get(ParamKeyConst.REQ_NOTE_PUSH_PARAM);
                    if(pushParamStr != null){
                        operateOption.setVariableValue(ParamKeyConst.REQ_NOTE_PUSH_PARAM, pushParamStr);
                    }
                    // The push result is inspected rather than caught, so one failed bill still
                    // lets the loop move on to the next.
                    OperationResult res = TmcOperateServiceHelper.execOperateWithoutThrow(pushOperation, "tm_reqnote", new Long[]{id}, operateOption);
                    if(!res.isSuccess()){
                        List<String> errors = errorMap.get(id);
                        if(EmptyUtil.isEmpty(errors)){
                            errors = new ArrayList<>(5);
                            errorMap.put(id,errors);
                        }
                        // The message is the localized "push %s failed:" text filled with the
                        // product type name, followed by the decoded errors of the nested result.
                        errors.add(String.format(ResManager.loadKDString("下推%s失败:", "ReqNotePushTradeService_0", "tmc-tm-business", new Object[0]),
                                productType.getString("name")) + TmcOperateServiceHelper.decodeErrorMsg(res));
                    }
                }
            }
        }
    }

    /**
     * Maps the four forex product numbers to their push operations; any other number gives an
     * empty string, which process treats as nothing to push.
     */
    private String getPushOperation(String number){
        if(ReqNoteEnum.FOREXSPOT.getNumber().equals(number)){
            return "pushandsavespot";
        } else if(ReqNoteEnum.FOREXFORWARD.getNumber().equals(number)){
            return "pushandsavefwd";
        } else if(ReqNoteEnum.FOREXSWAPS.getNumber().equals(number)){
            return "pushandsaveswaps";
        } else if(ReqNoteEnum.FOREXOPTION.getNumber().equals(number)){
            return "pushandsaveoptions";
        }
        return "";
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        for (Map.Entry<Long, List<String>> err : errorMap.entrySet()) {
            Long id = err.getKey();
            // Several failures for one bill are joined with commas into a single message.
            String val = String.join(",", err.getValue());
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setLevel(ErrorLevel.Info);
            errorInfo.setPkValue(id);
            errorInfo.setMessage(val);
            e.addErrorInfo(errorInfo);
        }
    }
}
