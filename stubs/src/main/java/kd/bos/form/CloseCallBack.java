// Stand-in for the Kingdee Cosmic platform class kd.bos.form.CloseCallBack (written from this project's calls).
package kd.bos.form;

/** Who gets the closed call-back of a form this form opens, and under which action id. */
public class CloseCallBack {
    private final Object plugin;
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
