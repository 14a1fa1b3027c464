/*
 * Stand-in for the treasury base library's operation service: the platform calls process on the
 * bills that passed validation, then runs the operation's own action, then beforeCommit, then
 * onReturnOperation with the result.
 */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService {
    private OperateOption option = OperateOption.create();
    private String operateKey;

    /** Called by the stand-in platform before process. */
    public void initialize(OperateOption option, String operateKey) {
        this.option = option;
        this.operateKey = operateKey;
    }

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void onReturnOperation(IOperationResult result) throws KDException {
    }

    public Map<String, String> getOperationVariable() {
        return option.getVariables();
    }

    public String getOperateKey() {
        return operateKey;
    }
}
