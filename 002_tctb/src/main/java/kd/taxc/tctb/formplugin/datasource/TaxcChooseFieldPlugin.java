/*
 * Shows a tree of an entity's fields and returns the user's choice to the calling form as a map of
 * fieldtype, fieldvalue and, in single mode, fieldtext. afterBindData builds the tree from the
 * show parameters and filters it by field type and entry. In multi mode it also checks the preset
 * node ids. The click, double-click and check handlers write the current selection into the page
 * cache, and the OK button reads it back from there. The search box rebuilds the whole tree and
 * prunes leaves whose text lacks the search text.
 */
package kd.taxc.tctb.formplugin.datasource;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.taxc.common.json.JsonUtil;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.enums.FieldTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 单据字段选择树
 */
public class TaxcChooseFieldPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {

    public static final String FormId_SelectField = "botp_selectfield"; // 选择字段FormId
    public static final String CustParamKey_TreeNodes = "treenodes"; // 树形节点／字段
    public static final String CustParamKey_IsMulti = "ismulti"; // 是否多选
    public static final String CustParamKey_SelectedNodeIds = "nodeids"; // 已选字段
    public static final String CustParamKey_EntityNumber = "entitynumber";
    /**
     * One cache key serves both modes. In single mode it holds the last clicked node id; in multi
     * mode it holds the checked ids joined with commas.
     */
    private static final String CACHEKEY_SELECTE_DNODEIDS = "nodeids";
    /**
     * Holds the focused tree node serialized to JSON, so the OK handler can read its isParent flag
     * and text.
     */
    private static final String CACHEKEY_SELECTE_NODE_TEXT = "focus_node_text";
    public static final String Key_btnOK = "btnok";
    public static final String Key_btnCancel = "btncancel";
    public static final String Key_TreeView = "tv_fields";
    public static final String Key_SearchField = "searchfield";

    @Override
    public void initialize() {
        super.initialize();

        // Registering both buttons is what routes their clicks to click().
        addClickListeners(Key_btnOK, Key_btnCancel);

        TreeView tv = this.getView().getControl(Key_TreeView);
        tv.addTreeNodeClickListener(this);
        tv.addTreeNodeCheckListener(this);

        Search search = this.getView().getControl(Key_SearchField);
        // The search control may be absent from the form, so the listener is only attached when it
        // exists.
        if (search != null)
            search.addEnterListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        fillTreeNodes();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if (Key_btnOK.equalsIgnoreCase(ctlSource.getKey())) { // 单选
            // In single mode this id comes from treeNodeClick; in multi mode it comes from
            // treeNodeCheck or from the preset written by multiSelect.
            String currNodeId = getPageCache().get(CACHEKEY_SELECTE_DNODEIDS);
            String text = getPageCache().get(CACHEKEY_SELECTE_NODE_TEXT);
            String fieldtype = (String) this.getView().getFormShowParameter().getCustomParam("fieldtype");
            // Multi mode returns only the comma-joined ids, with no fieldtext, because no single
            // focused node applies.
            if (isMultiSelected()) { // 多选
                if (StringUtils.isNotBlank(currNodeId)) {
                    Map<String, Object> returnMap = new HashMap<String, Object>();
                    returnMap.put("fieldtype", fieldtype);
                    returnMap.put("fieldvalue", currNodeId);
                    this.getView().returnDataToParent(returnMap);
                    this.getView().close();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择有效节点", "TaxcChooseFieldPlugin_1", "taxc-tctb-formplugin", new Object[0]));
                }
            } else if (EmptyCheckUtils.isNotEmpty(text)) {
                Map<String, Object> focusNode = JsonUtil.fromJson(text, Map.class);
                // Parent nodes are entity or entry groups rather than fields, so they cannot be
                // returned.
                if (focusNode == null || (Boolean) focusNode.get("isParent")) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择有效节点", "TaxcChooseFieldPlugin_1", "taxc-tctb-formplugin", new Object[0]));
                } else {
                    Map<String, Object> returnMap = new HashMap<String, Object>();
                    // The id is blank after the root "0" was clicked, because treeNodeClick maps
                    // it to an empty string.
                    if(StringUtils.isNotBlank(currNodeId)) {
                        returnMap.put("fieldtype", fieldtype);
                        returnMap.put("fieldvalue", currNodeId);
                        if(StringUtils.isNotBlank(text)) {
                            returnMap.put("fieldtext", focusNode.get("text"));
                        }
                        this.getView().returnDataToParent(returnMap);
                        this.getView().close();
                    }
                }
            } else {
            	this.getView().showTipNotification(ResManager.loadKDString("请选择有效节点", "TaxcChooseFieldPlugin_1", "taxc-tctb-formplugin", new Object[0]));
            }
        } else if (Key_btnCancel.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        if (isMultiSelected()) { // 多选
            return;
        }

        String currNodeId = (String) e.getNodeId();
        // The root node "0" stands for the whole list, not a field, so it is stored as an empty
        // id.
        if("0".equals(currNodeId)) {
            currNodeId = "";
        }

        TreeView treeView = (TreeView) e.getSource();
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        getPageCache().put(CACHEKEY_SELECTE_DNODEIDS, currNodeId);
        // The text is only overwritten when a focus node exists, so the cache may still hold text
        // from an earlier click.
        if (focusNode != null)
            getPageCache().put(CACHEKEY_SELECTE_NODE_TEXT, JsonUtil.toJson(focusNode));
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) { // 单选
        if (isMultiSelected()) { // 多选
            return;
        }

        String currNodeId = (String) e.getNodeId();
        if("0".equals(currNodeId)) {
            currNodeId = "";
        }

        // A double-click on the root does nothing.
        if(StringUtils.isBlank(currNodeId))
            return;

        // Double-click in single mode does the same as a click followed by OK, returning the node
        // at once.
        Map<String, Object> returnMap = new HashMap<String, Object>();
        String fieldtype = (String) this.getView().getFormShowParameter().getCustomParam("fieldtype");
        TreeView treeView = (TreeView) e.getSource();
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        if (focusNode == null || (Boolean) focusNode.get("isParent")) {
        	 this.getView().showTipNotification(ResManager.loadKDString("请选择有效节点", "TaxcChooseFieldPlugin_1", "taxc-tctb-formplugin", new Object[0]));
            return;
        }
        if (StringUtils.isNotBlank(currNodeId)) {
            returnMap.put("fieldtype", fieldtype);
            returnMap.put("fieldvalue", currNodeId);
            if (focusNode != null) {
                returnMap.put("fieldtext", focusNode.get("text"));
            }
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        String cacheNodeIds = "";
        TreeView treeView = (TreeView) e.getSource();
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (checkedNodeIds != null) {
            // The root id is dropped so only field ids are kept. For example, checked
            // ["0","billno","amount"] gives "billno,amount".
            checkedNodeIds.remove("0");
            cacheNodeIds = StringUtils.join(checkedNodeIds.toArray(), ",");
        }

        // An empty string is stored when nothing is checked, so OK then shows the tip.
        getPageCache().put(CACHEKEY_SELECTE_DNODEIDS, cacheNodeIds);
    }

    private void fillTreeNodes() {
        TreeNode rootNode = buildTreeNode();
        TreeView tree = this.getView().getControl(Key_TreeView);
        tree.addNode(rootNode);
        if (isMultiSelected()) { // 多选
            // The node must already be added before its preset nodes can be checked.
            multiSelect(tree, rootNode);
        }
    }

    private TreeNode buildTreeNode() {
        String json = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_TreeNodes);
        String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_EntityNumber);
        // When subentitynumber is set, the tree keeps header fields plus that one entry;
        // dealMatchProp does the trimming.
        String subEntityNumber = (String) this.getView().getFormShowParameter().getCustomParam("subentitynumber");
        TreeNode rootNode = new TreeNode();
        // The tree comes from one of three sources: a serialized tree passed in, the metadata of
        // entitynumber, or, with neither, a placeholder root added straight to the view.
        if (StringUtils.isBlank(json)) {
            if(StringUtils.isNotBlank(entitynumber)) {
                PropTreeBuildOption option = new PropTreeBuildOption();
                // The primary key field and base-data reference sub-properties are left out of the
                // built tree.
                option.setIncludePKField(false);
                option.setIncludeBDRefProp(false);
                if (StringUtils.isBlank(subEntityNumber)){ // 查询单据的字段
                    // Without an entry number, only the entity's own fields are listed, with child
                    // entities excluded.
                    option.setCurrentEntity(entitynumber);
                    option.setIncludeChildEntity(false);
                }
                MainEntityType type = EntityMetadataCache.getDataEntityType(entitynumber);
                rootNode = FormTreeBuilder.buildDynamicPropertyTree(type, option);
            }else {
                // Here rootNode stays the empty node from above; the visible root is the
                // placeholder added by addTreeRootNode.
                addTreeRootNode();
            }
        } else {
            rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);
        }
        // The filter runs on every source, including a tree passed in as JSON.
        dealMatchProp(rootNode,entitynumber);
        return rootNode;
    }

    /**
     * 按字段类型和分录过滤树节点
     */
    private void dealMatchProp(TreeNode treeNode, String entityNumber) {
        // Properties are resolved by node id against the main entity, so ids must be property keys
        // of that entity.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String fieldtype = (String) this.getView().getFormShowParameter().getCustomParam("fieldtype");
        String subEntityNumber = (String) this.getView().getFormShowParameter().getCustomParam("subentitynumber");
        // Without a fieldtype the tree is left unfiltered.
        if(org.apache.commons.lang3.StringUtils.isNotEmpty(fieldtype) && CollectionUtils.isNotEmpty(treeNode.getChildren())) {
            for (Iterator<TreeNode> iterator = treeNode.getChildren().iterator(); iterator.hasNext();) {
                TreeNode node = iterator.next();
                IDataEntityProperty prop = mainEntityType.findProperty(node.getId());
                if(CollectionUtils.isEmpty(node.getChildren())){ // 没有下级，过滤属性类型
                    // "orgdesc" keeps only organisation properties. Any other type is matched
                    // against the class from FieldTypeEnum, and when the enum has no class for it,
                    // the leaf is kept.
                    if(StringUtils.equals(fieldtype,"orgdesc")){ // 组织字段
                        if (!(prop instanceof OrgProp))
                            iterator.remove();
                    }else{
                        // 过滤属性类型
                        Class classType =  FieldTypeEnum.getClassTypeByfieldType(fieldtype);
                        if (classType != null && !classType.isInstance(prop)) {
                            iterator.remove();
                        }
                    }
                }else if(org.apache.commons.lang3.StringUtils.isNotEmpty(subEntityNumber) && !StringUtils.equals(subEntityNumber, node.getId()) && !StringUtils.equals(node.getId(), "billhead")){
                    iterator.remove();
                }

                List<TreeNode> children = node.getChildren();
                if(CollectionUtils.isNotEmpty(children)) {
                    // Filtering recurses level by level, so leaves inside the header and entries
                    // are checked too.
                    dealMatchProp(node,entityNumber);
                }
                node.setChildren(children);
                // 如果是分录， 并且一个子节点也没有，说明分录下没有匹配字段
                if (StringUtils.equals(subEntityNumber,node.getId()) && CollectionUtils.isEmpty(children)){
                    iterator.remove();
                }
            }
        }
    }

    private void multiSelect(TreeView tree, TreeNode rootNode) {
        tree.setMulti(true);

        // Preset ids arrive as one comma-separated string.
        String cacheNodeIds = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_SelectedNodeIds);
        if (StringUtils.isNotBlank(cacheNodeIds)) {
            // Seeding the cache lets OK succeed without any new check.
            getPageCache().put(CACHEKEY_SELECTE_DNODEIDS, cacheNodeIds);
            String[] arr = StringUtils.split(cacheNodeIds, ",");
            List<TreeNode> selectedNodes = new ArrayList<>();
            for (String nodeId : arr) {
                TreeNode node = rootNode.getTreeNode(nodeId, 5);
                // Ids not found in the tree are skipped.
                if (node != null)
                    selectedNodes.add(node);
            }

            if (selectedNodes.size() > 0)
                tree.checkNodes(selectedNodes);
        }
    }

    private void addTreeRootNode() {
        // Node id "0" is the root id that the click and check handlers exclude from the selection.
        TreeNode root = new TreeNode("", "0", ResManager.loadKDString("单据字段列表", "TaxcChooseFieldPlugin_0", "taxc-tctb-formplugin", new Object[0]));
        TreeView tree = this.getView().getControl(Key_TreeView);
        tree.addNode(root);
    }

    private boolean isMultiSelected() {
        String isMulti = (String) this.getView().getFormShowParameter().getCustomParam(CustParamKey_IsMulti);
        if (StringUtils.isBlank(isMulti)) {
            return false;
        }
        // Only "true" or "1", ignoring case, turns on multi mode; any other value means single
        // mode.
        if (!isMulti.equalsIgnoreCase("true") && !isMulti.equalsIgnoreCase("1")) {
            return false;
        }
        return true;
    }

    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        // Only the search field with the expected key triggers a search.
        if (StringUtils.equals(Key_SearchField, search.getKey())) {
            String searchText = evt.getText();
            doSearch(searchText);
        }
    }

    private void doSearch(String searchText) {
        // A fresh tree is built each time, so filters don't pile up across searches, and blank
        // text restores the full filtered tree.
        TreeNode treeNode = buildTreeNode();
        TreeView tree = this.getView().getControl(Key_TreeView);
        if(StringUtils.isNotBlank(searchText) && CollectionUtils.isNotEmpty(treeNode.getChildren())){
            treeNode.setChildren(getContains(treeNode.getChildren(),searchText));
        }
        // updateNode replaces the shown tree with the rebuilt one.
        tree.updateNode(treeNode);
        if (isMultiSelected()) { // 多选
            // Checks and the cached ids are reset from the show parameter, not from checks made
            // since opening.
            multiSelect(tree, treeNode);
        }
    }

    /**
     * Works bottom-up and edits the list in place. A leaf is kept only if its text contains
     * searchText, which is case-sensitive. A parent is kept while any child survives; once all its
     * children are pruned, it is treated as a leaf and tested on its own text.
     */
    private List<TreeNode> getContains(List<TreeNode> childrens, String searchText) {
        for (Iterator<TreeNode> iterator = childrens.iterator(); iterator.hasNext();){
            TreeNode treeNode = iterator.next();
            if (CollectionUtils.isNotEmpty(treeNode.getChildren())){
                treeNode.setChildren(getContains(treeNode.getChildren(),searchText));
            }
            if(CollectionUtils.isEmpty(treeNode.getChildren())){
                // For example, with search "Tax", an entry holding "Amount" and "Tax" keeps only
                // "Tax". With search "Det", an entry named "Details" loses both leaves but
                // survives on its own text.
                if(!(treeNode.getText().contains(searchText))){
                    iterator.remove();
                }
            }

        }
        return childrens;
    }
}
