// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.tree.TreeNode (written from this project's calls).
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A node of a tree control; a plain bean so that it passes through JSON. */
public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String parentid;
    private String id;
    private String text;
    private String longText;
    private String longNumber;
    private String type;
    private String color;
    private Object data;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongText() {
        return longText == null ? text : longText;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            addChild(n);
        }
    }

    /** Removes the node with this id anywhere below this node. */
    public void deleteChildNode(String childId) {
        if (children == null) {
            return;
        }
        if (children.removeIf(c -> childId != null && childId.equals(c.getId()))) {
            return;
        }
        for (TreeNode c : children) {
            c.deleteChildNode(childId);
        }
    }

    /** The node with this id, this node or a descendant at most depth levels down; null when absent. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode found = c.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The level of the node with this id below this node (this node is at level start), or -1. */
    public int getNodeLevel(String nodeId, int start) {
        if (nodeId == null) {
            return -1;
        }
        if (nodeId.equals(id)) {
            return start;
        }
        if (children != null) {
            for (TreeNode c : children) {
                int l = c.getNodeLevel(nodeId, start + 1);
                if (l >= 0) {
                    return l;
                }
            }
        }
        return -1;
    }
}
