// Stand-in of the host platform: a check that an operation runs over its bills before saving.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String entityKey;
    private String operateKey;
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final List<OperateErrorInfo> warnings = new ArrayList<>();

    public void initialize(String entityKey, String operateKey, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }

    public List<OperateErrorInfo> getWarnings() {
        return warnings;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        // The bill is ignored in this stub, so the message is not tied to any bill, while the
        // platform records each message against the bill it names.
        errors.add(new OperateErrorInfo(message));
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    protected void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        warnings.add(new OperateErrorInfo(message));
    }
}
