// Stand-in for the Kingdee Cosmic platform enum kd.bos.entity.validate.ErrorLevel.
package kd.bos.entity.validate;

/**
 * Level of a validation message; both levels fail the operation.
 */
public enum ErrorLevel {
    Error,
    FatalError
}
