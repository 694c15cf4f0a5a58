// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.validate.AbstractValidator (written from this project's calls).
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Base of an operation's validator. The operation host hands it the entity key, the operation key, the option,
 * the data entities and the shared context, then calls {@link #validate()}. Any message added fails the operation.
 */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected ValidateContext validateContext = new ValidateContext();
    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private ValidatePriority validatePriority = ValidatePriority.Default;
    private final List<ExtendedDataEntity> falseDataEntities = new ArrayList<>();

    public abstract void validate();

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    private void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateContext.getValidateResults().addErrorInfo(new ValidationErrorInfo(
                dataEntity.getDataEntity().getPkValue(), dataEntity.getDataEntityIndex(), level, message));
        if (!falseDataEntities.contains(dataEntity)) {
            falseDataEntities.add(dataEntity);
        }
    }

    /** The data entities this validator has added a message for. */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        return falseDataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void setValidateContext(ValidateContext validateContext) {
        this.validateContext = validateContext;
    }

    public ValidatePriority getValidatePriority() {
        return validatePriority;
    }

    public void setValidatePriority(ValidatePriority validatePriority) {
        this.validatePriority = validatePriority;
    }
}
