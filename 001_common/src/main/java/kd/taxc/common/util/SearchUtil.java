/*
 * Finds tree nodes whose text or chosen data fields match a search, and moves focus through the
 * matches one at a time. The tree root, the matching node ids and the current position are all
 * kept in the page cache, so each request continues where the last one stopped.
 * searchMemberAndNext fills the match list and steps forward, and getLeftOrRightWithNext steps
 * back or forward through that list. Both end in moveTo, which wraps the position around and then
 * focuses and clicks the node.
 */
package kd.taxc.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

import org.apache.commons.lang3.StringUtils;

/**
 * 树搜索工具类
 * <p>
 * 树的根节点按树控件标识缓存在页面缓存中（见TreeUtils.build）。搜索结果（匹配节点id）缓存在“树标识_resultlist”，
 * 当前定位到的下标缓存在“树标识_resultindex”。
 */
public class SearchUtil {

    private static final String RESULT_LIST = "_resultlist";
    private static final String RESULT_INDEX = "_resultindex";

    private SearchUtil() {
    }

    /**
     * 搜索树节点并定位到下一个匹配节点：同一搜索内容再次搜索时依次定位下一个
     *
     * @param searchText 搜索内容
     * @param exactMatch 是否精确匹配（否则按包含匹配，忽略大小写）
     * @param view       当前页面
     * @param pageCache  页面缓存
     * @param treeView   树控件
     * @param treeKey    树控件标识（根节点缓存的键）
     * @param dataKeys   除节点名称外，参与匹配的节点数据字段（如number）
     */
    public static void searchMemberAndNext(String searchText, boolean exactMatch, IFormView view, IPageCache pageCache,
            TreeView treeView, String treeKey, List<String> dataKeys) {
        // When a list is already cached, the tree is not searched again and the search text is
        // ignored; the call just moves to the next cached match.
        List<String> resultList = getResultList(pageCache, treeKey);
        if (resultList.isEmpty()) {
            TreeNode root = TreeUtils.getCache(pageCache, treeKey, TreeNode.class);
            resultList = new ArrayList<>();
            if (root != null && StringUtils.isNotBlank(searchText)) {
                // The text is trimmed and lowercased once here, and matches lowercases each
                // candidate, so both exact and partial matching ignore case.
                collectMatched(root, searchText.trim().toLowerCase(), exactMatch, dataKeys, resultList);
            }
            if (resultList.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("未搜索到匹配的数据。", "SearchUtil_0", "taxc-tctb-common", new Object[0]));
                return;
            }
            pageCache.put(treeKey + RESULT_LIST, JSON.toJSONString(resultList));
            // The index starts at -1, so the first step of +1 lands on the first match at index 0.
            pageCache.put(treeKey + RESULT_INDEX, "-1");
        }
        moveTo(pageCache, view, treeView, treeKey, resultList, 1);
    }

    /**
     * 定位到上一个或下一个匹配节点
     *
     * @param key  点击的按钮标识
     * @param btns 按钮标识：[上一个, 下一个]
     */
    public static void getLeftOrRightWithNext(IPageCache pageCache, IFormView view, String key, TreeView treeView,
            String[] btns, String treeKey) {
        List<String> resultList = getResultList(pageCache, treeKey);
        if (resultList.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请先输入搜索内容后按回车键。", "SearchUtil_1", "taxc-tctb-common", new Object[0]));
            return;
        }
        // Only a key equal to the first button steps back. Any other key, or a missing button
        // array, steps forward.
        int step = btns != null && btns.length > 0 && btns[0].equals(key) ? -1 : 1;
        moveTo(pageCache, view, treeView, treeKey, resultList, step);
    }

    private static List<String> getResultList(IPageCache pageCache, String treeKey) {
        String cached = pageCache.get(treeKey + RESULT_LIST);
        // A cached text of "null" is also treated as having no list.
        if (StringUtils.isBlank(cached) || "null".equals(cached)) {
            return new ArrayList<>();
        }
        return JSON.parseArray(cached, String.class);
    }

    private static void moveTo(IPageCache pageCache, IFormView view, TreeView treeView, String treeKey,
            List<String> resultList, int step) {
        String cachedIndex = pageCache.get(treeKey + RESULT_INDEX);
        int index = StringUtils.isBlank(cachedIndex) ? -1 : Integer.parseInt(cachedIndex);
        // The double modulo keeps the index in range for negative steps. With 3 matches, going
        // back from 0 gives ((0 - 1) % 3 + 3) % 3 = 2, and going forward from 2 gives 0.
        index = ((index + step) % resultList.size() + resultList.size()) % resultList.size();
        // The new index is stored before the node lookup, so the position still advances when an
        // id is no longer in the tree.
        pageCache.put(treeKey + RESULT_INDEX, String.valueOf(index));
        TreeNode root = TreeUtils.getCache(pageCache, treeKey, TreeNode.class);
        TreeNode node = root == null ? null : findNode(root, resultList.get(index));
        if (node == null) {
            return;
        }
        treeView.focusNode(node);
        treeView.treeNodeClick(node.getParentid(), node.getId());
    }

    /**
     * Searches depth-first by id and returns the first node found, or null.
     */
    private static TreeNode findNode(TreeNode node, String id) {
        if (id.equals(node.getId())) {
            return node;
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                TreeNode found = findNode(child, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectMatched(TreeNode node, String text, boolean exactMatch, List<String> dataKeys,
            List<String> result) {
        // The default root node is never a match. Each parent is checked before its children, so
        // results come in top-to-bottom tree order.
        if (!TreeUtils.DEFAULT_ROOT_ID.equals(node.getId()) && matches(node, text, exactMatch, dataKeys)) {
            result.add(node.getId());
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collectMatched(child, text, exactMatch, dataKeys, result);
            }
        }
    }

    private static boolean matches(TreeNode node, String text, boolean exactMatch, List<String> dataKeys) {
        List<String> values = new ArrayList<>();
        values.add(node.getText());
        if (dataKeys != null && node.getData() instanceof Map) {
            Map<?, ?> data = (Map<?, ?>) node.getData();
            for (String dataKey : dataKeys) {
                Object value = data.get(dataKey);
                // A missing data value is added as null and skipped in the loop below.
                values.add(value == null ? null : value.toString());
            }
        }
        for (String value : values) {
            if (value == null) {
                continue;
            }
            String lower = value.toLowerCase();
            if (exactMatch ? lower.equals(text) : lower.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
