// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.validate.ValidationErrorInfo.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * One message a validator added for one data entity.
 */
public class ValidationErrorInfo implements IOperateInfo {

    private final Object pkValue;
    private final int dataEntityIndex;
    private final ErrorLevel level;
    private final String message;

    public ValidationErrorInfo(Object pkValue, int dataEntityIndex, ErrorLevel level, String message) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.level = level;
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
