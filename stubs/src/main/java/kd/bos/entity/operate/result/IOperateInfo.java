// Stand-in for the Kingdee Cosmic platform interface kd.bos.entity.operate.result.IOperateInfo.
package kd.bos.entity.operate.result;

/**
 * One message of an operation's result, about one data entity.
 */
public interface IOperateInfo {

    String getMessage();

    /** Primary key of the data entity concerned (null or 0 for a new one). */
    Object getPkValue();
}
