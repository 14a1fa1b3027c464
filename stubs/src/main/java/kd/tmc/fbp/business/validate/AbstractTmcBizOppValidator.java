/*
 * Stand-in for the treasury base library's operation validator: the platform hands it the bills of
 * an operation, its options and keys; validate adds error messages to bills, and the platform then
 * drops those bills from the operation.
 */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private OperateOption option = OperateOption.create();
    private String operateKey;
    private final ValidateResult validateResult = new ValidateResult();
    private final List<ExtendedDataEntity> falseDataEntities = new ArrayList<>();

    /** Called by the stand-in platform before validate. */
    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option, String operateKey) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.operateKey = operateKey;
    }

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDException;

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.addErrorInfo(new OperateErrorInfo(message, ErrorLevel.Error, dataEntity.getBillPkId()));
        if (!falseDataEntities.contains(dataEntity)) {
            falseDataEntities.add(dataEntity);
        }
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public List<ExtendedDataEntity> getFalseDataEntities() {
        return falseDataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }
}
