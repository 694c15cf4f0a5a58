// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.TreeView (written from this project's calls).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/** A tree control: holds the nodes the code added, the focused and checked nodes, and fires node events. */
public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners2 = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private boolean multi;

    public static class TreeState {
        private Map<String, Object> focusNode;
        private final List<String> selectedNodeId = new ArrayList<>();
        private final LinkedHashSet<String> checkedNodeIds = new LinkedHashSet<>();

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }

        public String getFocusNodeId() {
            return focusNode == null ? null : (String) focusNode.get("id");
        }

        /** The selected ids as the page sent them (a copy: editing the tree later does not change it). */
        public List<String> getSelectedNodeId() {
            return new ArrayList<>(selectedNodeId);
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedNodeIds);
        }
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!clickListeners2.contains(listener)) {
            clickListeners2.add(listener);
        }
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        if (!checkListeners.contains(listener)) {
            checkListeners.add(listener);
        }
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    /** Adds a node: under its parent when the parent is shown, else as a root; a node of the same id is replaced. */
    public void addNode(TreeNode node) {
        if (node == null) {
            return;
        }
        removeById(node.getId());
        TreeNode parent = findNode(node.getParentid());
        if (parent != null && parent != node) {
            parent.addChild(node);
        } else {
            roots.add(node);
        }
    }

    public void addNodes(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            addNode(n);
        }
    }

    public void updateNode(TreeNode node) {
        TreeNode old = findNode(node.getId());
        if (old == null) {
            addNode(node);
            return;
        }
        old.setText(node.getText());
        old.setData(node.getData());
        old.setChildren(node.getChildren());
        old.setIsOpened(node.getIsOpened());
    }

    public void deleteNode(String nodeId) {
        removeById(nodeId);
        treeState.checkedNodeIds.remove(nodeId);
        treeState.selectedNodeId.remove(nodeId);
        if (nodeId != null && nodeId.equals(treeState.getFocusNodeId())) {
            treeState.focusNode = null;
        }
    }

    public void deleteNodes(List<String> nodeIds) {
        for (String id : new ArrayList<>(nodeIds)) {
            deleteNode(id);
        }
    }

    public void deleteAllNodes() {
        roots.clear();
        treeState.checkedNodeIds.clear();
        treeState.selectedNodeId.clear();
        treeState.focusNode = null;
    }

    /** Focuses (selects) a node. */
    public void focusNode(TreeNode node) {
        if (node == null) {
            return;
        }
        Map<String, Object> m = new HashMap<>();
        m.put("id", node.getId());
        m.put("parentid", node.getParentid());
        m.put("text", node.getText());
        TreeNode shown = findNode(node.getId());
        TreeNode n = shown == null ? node : shown;
        m.put("isParent", n.getChildren() != null && !n.getChildren().isEmpty());
        m.put("data", n.getData());
        treeState.focusNode = m;
        treeState.selectedNodeId.clear();
        treeState.selectedNodeId.add(node.getId());
    }

    public void checkNodes(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            treeState.checkedNodeIds.add(n.getId());
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        for (String id : nodeIds) {
            treeState.checkedNodeIds.remove(id);
        }
    }

    /** A node click: the node becomes focused and every node-click listener gets the event. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode n = findNode(nodeId);
        if (n != null) {
            focusNode(n);
        } else {
            Map<String, Object> m = new HashMap<>();
            m.put("id", nodeId);
            m.put("parentid", parentId);
            treeState.focusNode = m;
            treeState.selectedNodeId.clear();
            treeState.selectedNodeId.add(nodeId);
        }
        TreeNodeEvent evt = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners2)) {
            l.treeNodeClick(evt);
        }
    }

    /** A person checks or unchecks a node: the state changes and every check listener gets the event. */
    public void treeNodeCheck(String nodeId, boolean checked) {
        if (checked) {
            treeState.checkedNodeIds.add(nodeId);
        } else {
            treeState.checkedNodeIds.remove(nodeId);
        }
        TreeNodeCheckEvent evt = new TreeNodeCheckEvent(this, nodeId, checked);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(evt);
        }
    }

    /** The nodes shown, as roots. */
    public List<TreeNode> getRoots() {
        return roots;
    }

    /** The shown node of this id, or null. */
    public TreeNode findNode(String nodeId) {
        if (nodeId == null) {
            return null;
        }
        for (TreeNode r : roots) {
            TreeNode n = r.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    private void removeById(String nodeId) {
        if (nodeId == null) {
            return;
        }
        roots.removeIf(r -> nodeId.equals(r.getId()));
        for (TreeNode r : roots) {
            r.deleteChildNode(nodeId);
        }
    }
}
