// Stand-in for the Kingdee Cosmic platform class kd.bos.form.plugin.FormViewPluginProxy (written from this project's calls).
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

/** The plug-ins of a view, in the order they were created. */
public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    public void registerPlugIn(IFormPlugin plugIn) {
        plugIns.add(plugIn);
    }
}
