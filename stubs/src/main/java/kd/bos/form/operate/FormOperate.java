// Stand-in for the Kingdee Cosmic platform class kd.bos.form.operate.FormOperate (written from this project's calls).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

/** A form operation (by key), the source of the form's beforeDoOperation / afterDoOperation events. */
public class FormOperate {
    private String operateKey;
    private OperateOption option = OperateOption.create();
    private IFormView view;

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
        this.option = option == null ? OperateOption.create() : option;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
