// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.events.TreeNodeCheckListener (written from this project's calls).
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    default void treeNodeCheck(TreeNodeCheckEvent evt) {
    }
}
