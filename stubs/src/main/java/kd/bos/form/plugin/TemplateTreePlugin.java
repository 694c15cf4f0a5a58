// Stand-in for the Kingdee Cosmic platform class kd.bos.form.plugin.TemplateTreePlugin (written from this project's calls).
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/** Base of the tree-list plug-ins (a group tree beside the list). */
public abstract class TemplateTreePlugin extends AbstractListPlugin implements TreeNodeClickListener {
    public void initTreeToolbar(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
    }
}
