// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.plugin.AbstractOperationServicePlugIn (written from this project's calls).
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * Base of an operation plug-in. The operation host (kd.bos.stub.OperationHost) creates it for one run of an
 * operation and calls, in order: onPreparePropertys, onAddValidators, (the validators run),
 * beforeExecuteOperationTransaction, (the operation's effect), afterExecuteOperationTransaction.
 */
public abstract class AbstractOperationServicePlugIn {

    /** The entity the operation runs on. */
    protected MainEntityType billEntityType;

    private OperateOption option;

    public void setBillEntityType(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    /** The option the operation was started with (set by the operation host). */
    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
