// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.TreeNodeClickListener (written from this project's calls).
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
    default void treeNodeClick(TreeNodeEvent evt) {
    }

    default void treeNodeDoubleClick(TreeNodeEvent evt) {
    }
}
