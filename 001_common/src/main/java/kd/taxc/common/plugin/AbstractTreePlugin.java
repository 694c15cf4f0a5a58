/*
 * Base plugin for forms with tree controls. Subclasses pass node lists to bind, which links them
 * into trees, computes path-style long texts, shows them and caches each root in the page cache
 * under the tree key. Later edits through getNode, addNode and expand read the cached root, change
 * it, write it back with setRoot and update the control, so cache and control change together.
 * Subclasses call addEnterListener with their tree keys; the Enter handler and the previous/next
 * clicks then hand matching and navigation to SearchUtil, using page-cache entries keyed by the
 * tree key.
 */
package kd.taxc.common.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.common.util.SearchUtil;
import kd.taxc.common.util.TreeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 树形页面插件基类
 * <p>
 * 每棵树的完整结构按树控件标识缓存在页面缓存中（根节点，含下级）。节点的长名称（longText）为从根到该节点的名称路径，以“\”分隔。
 * 搜索：树“xxx”对应的搜索控件标识为“search_xxx”，上一个、下一个按钮标识为“searchbefore_xxx”、“searchnext_xxx”，
 * 按节点名称及节点数据中的编码（orgcode、number）模糊匹配。
 */
public abstract class AbstractTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener {

    private static final String SEARCH_PREFIX = "search_";
    private static final String SEARCH_BEFORE_PREFIX = "searchbefore_";
    private static final String SEARCH_NEXT_PREFIX = "searchnext_";
    /**
     * Suffix of the page-cache key that remembers each tree's last normalized search text.
     */
    private static final String SEARCH_TEXT = "_searchtext";
    /**
     * The Java literal is a single backslash, so paths read like A\B\C.
     */
    private static final String LONG_TEXT_SEPARATOR = "\\";
    private static final List<String> SEARCH_DATA_KEYS = Arrays.asList("orgcode", "number");

    /**
     * 允许拖动节点的树
     */
    private final Set<String> dragTreeKeys = new HashSet<>();

    /**
     * 允许拖动树节点调整上下级
     */
    protected void addTreeNodeDragListener(String treeKey) {
        // Registration only records the key in this plugin instance; subclasses check it through
        // isTreeNodeDraggable.
        dragTreeKeys.add(treeKey);
    }

    /**
     * 树是否允许拖动节点
     */
    protected boolean isTreeNodeDraggable(String treeKey) {
        return dragTreeKeys.contains(treeKey);
    }

    /**
     * 为树注册搜索框回车事件及上一个、下一个按钮的点击事件
     */
    protected void addEnterListener(String... treeKeys) {
        for (String treeKey : treeKeys) {
            // The search control is optional: if the form lacks search_<treeKey>, only the button
            // listeners are registered.
            Search search = this.getControl(SEARCH_PREFIX + treeKey);
            if (search != null) {
                search.addEnterListener(evt -> searchTree(treeKey, evt.getText()));
            }
            // The previous/next buttons route to click, which recovers the tree key from the
            // button key.
            this.addClickListeners(SEARCH_BEFORE_PREFIX + treeKey, SEARCH_NEXT_PREFIX + treeKey);
        }
    }

    private void searchTree(String treeKey, String text) {
        // Blank input drops the cached result list, so a later search starts fresh, and only shows
        // a hint.
        if (StringUtils.isBlank(text)) {
            this.getPageCache().remove(treeKey + "_resultlist");
            this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "AbstractTreePlugin_0", "taxc-tctb-common", new Object[0]));
            return;
        }
        // Trimming and lowercasing make "ABC " and "abc" count as the same search.
        String searchText = text.trim().toLowerCase();
        // A changed search text discards the old result list and records the new text; repeating
        // the same text keeps the cached list in the page cache that SearchUtil is given.
        if (!searchText.equals(this.getPageCache().get(treeKey + SEARCH_TEXT))) {
            this.getPageCache().remove(treeKey + "_resultlist");
            this.getPageCache().put(treeKey + SEARCH_TEXT, searchText);
        }
        // The tree control is looked up by the same key used for the cache entries, so the control
        // key and the cache key must match.
        SearchUtil.searchMemberAndNext(searchText, false, this.getView(), this.getPageCache(),
                (TreeView) this.getControl(treeKey), treeKey, SEARCH_DATA_KEYS);
    }

    /**
     * 上一个、下一个按钮：在搜索结果中定位
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        String treeKey = null;
        // Strips the prefix to recover the tree key, e.g. "searchnext_orgtree" gives "orgtree";
        // clicks on other controls leave treeKey null and are ignored.
        if (key.startsWith(SEARCH_BEFORE_PREFIX)) {
            treeKey = key.substring(SEARCH_BEFORE_PREFIX.length());
        } else if (key.startsWith(SEARCH_NEXT_PREFIX)) {
            treeKey = key.substring(SEARCH_NEXT_PREFIX.length());
        }
        if (treeKey != null) {
            SearchUtil.getLeftOrRightWithNext(this.getPageCache(), this.getView(), key, this.getControl(treeKey),
                    new String[]{SEARCH_BEFORE_PREFIX + treeKey, SEARCH_NEXT_PREFIX + treeKey}, treeKey);
        }
    }

    /**
     * 用节点列表（按parentid关联）构建树并显示：上级不在列表中的节点为根；多个根时挂在虚拟根“-1”下缓存
     */
    protected void bind(String treeKey, List<TreeNode> nodeList) {
        Map<String, TreeNode> nodeMap = new LinkedHashMap<>();
        for (TreeNode node : nodeList) {
            // Children are cleared first, so rebuilding from the same node objects does not append
            // duplicates onto earlier child lists.
            node.setChildren(null);
            // The map is keyed by node id, so with duplicate ids the later node becomes the parent
            // target, though both nodes are still placed in the tree.
            nodeMap.put(node.getId(), node);
        }
        List<TreeNode> roots = new ArrayList<>();
        for (TreeNode node : nodeList) {
            // A node is a root when its parentid is null, names a node outside the list, or names
            // itself; e.g. A (no parent), B (parent A) and C (parent X, absent) give roots A and
            // C, with B under A.
            TreeNode parent = node.getParentid() == null ? null : nodeMap.get(node.getParentid());
            if (parent == null || parent == node) {
                roots.add(node);
            } else {
                parent.addChild(node);
            }
        }
        TreeView treeView = this.getControl(treeKey);
        // The control is cleared before nodes are re-added, so bind replaces the whole tree rather
        // than merging into it.
        treeView.deleteAllNodes();
        for (TreeNode root : roots) {
            // Long texts are computed from each root down before the nodes are added, so both the
            // control and the cache carry them.
            setLongText(root, null);
            treeView.addNode(root);
        }
        // A single root is cached as it is, and several roots are wrapped in a virtual root whose
        // children are the real roots, so the cache always holds one node; an empty list clears
        // the control but leaves the cache untouched.
        if (roots.size() == 1) {
            setRoot(treeKey, roots.get(0));
        } else if (roots.size() > 1) {
            TreeNode root = new TreeNode();
            root.setId(TreeUtils.DEFAULT_ROOT_ID);
            root.setText("");
            // The virtual root is only cached and never added to the control, which shows the real
            // roots at top level.
            root.setParentid("");
            root.setChildren(roots);
            setRoot(treeKey, root);
        }
    }

    private static void setLongText(TreeNode node, String parentLongText) {
        // Recursive: each child's long text is its parent's text plus the separator plus its own,
        // e.g. "A" then "A\B"; a blank parent text starts a new path.
        node.setLongText(StringUtils.isBlank(parentLongText) ? node.getText() : parentLongText + LONG_TEXT_SEPARATOR + node.getText());
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                setLongText(child, node.getLongText());
            }
        }
    }

    /**
     * 缓存的根节点（含下级）
     */
    protected TreeNode getRoot(String treeKey) {
        // getNode, addNode and expand all start from this cached root.
        return TreeUtils.getCache(this.getPageCache(), treeKey, TreeNode.class);
    }

    /**
     * 更新缓存的根节点
     */
    protected void setRoot(String treeKey, TreeNode root) {
        TreeUtils.putCache(this.getPageCache(), treeKey, root);
    }

    /**
     * 缓存的树中指定id的节点（含下级），不存在返回null
     */
    protected TreeNode getNode(String treeKey, String nodeId) {
        TreeNode root = getRoot(treeKey);
        return root == null ? null : findNode(root, nodeId);
    }

    private static TreeNode findNode(TreeNode node, String nodeId) {
        // Searches depth-first, parent before children, and returns the first node with the id; a
        // null nodeId matches nothing because of the equals call.
        if (node.getId() != null && node.getId().equals(nodeId)) {
            return node;
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                TreeNode found = findNode(child, nodeId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * 在指定上级下新增节点（已存在同id的下级时替换），并刷新树控件
     */
    protected void addNode(String treeKey, String parentId, TreeNode node) {
        TreeNode root = getRoot(treeKey);
        TreeNode parent = root == null ? null : findNode(root, parentId);
        // An unknown parent or an empty cache makes the call a silent no-op that leaves both
        // control and cache unchanged.
        if (parent == null) {
            return;
        }
        node.setParentid(parent.getId());
        if (parent.getChildren() != null) {
            // Removing any child with the same id first makes a repeated add replace the node
            // rather than duplicate it.
            parent.deleteChildNode(node.getId());
        }
        parent.addChild(node);
        // The new node's path is built from the parent's long text, so that text must already be
        // set, as bind does.
        setLongText(node, parent.getLongText());
        // The changed root is written back so that later getRoot calls see the new node.
        setRoot(treeKey, root);
        TreeView treeView = this.getControl(treeKey);
        treeView.addNode(node);
    }

    /**
     * 展开指定节点
     */
    protected void expand(String treeKey, String nodeId) {
        TreeNode root = getRoot(treeKey);
        TreeNode node = root == null ? null : findNode(root, nodeId);
        if (node == null) {
            return;
        }
        // The opened flag is set on the cached node and saved, then only that node is updated in
        // the control.
        node.setIsOpened(true);
        setRoot(treeKey, root);
        TreeView treeView = this.getControl(treeKey);
        treeView.updateNode(node);
    }
}
