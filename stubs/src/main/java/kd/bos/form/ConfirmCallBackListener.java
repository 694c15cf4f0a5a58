// Stand-in for the Kingdee Cosmic platform class kd.bos.form.ConfirmCallBackListener (written from this project's calls).
package kd.bos.form;

/** Who gets the answer to a confirm box, and under which call-back id. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
