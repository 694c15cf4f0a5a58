/*
 * Backs a form with two organization trees. The left tree lists enabled organizations. The right
 * tree holds a virtual root plus the nodes passed in the page's custom parameters. The go button
 * copies selected left nodes under the one checked right node, after permission, status and
 * subclass checks. The back button removes the selected right nodes. Submit checks the right
 * tree's org codes against tctb_tax_main records and then the subclass validate. Both trees store
 * each node's data as a map with orgname and orgcode keys, which the collectors and messages read.
 */
package kd.taxc.common.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.PermissionUtils;
import kd.taxc.common.util.TreeUtils;

/**
 * Subclasses must implement validate and may override goClickValidatorResult to block particular
 * organizations from being added.
 */
public abstract class AbstractOrgGroupSelectPlugin extends AbstractTreePlugin {

    private static final String BTN_GO = "btngo";
    private static final String BTN_BACK = "btnback";
    private static final String TREE_LEFT = "tree_left";
    private static final String TREE_RIGHT = "tree_right";

    /**
     * 初始化自定义控件的事件监听
     */
    @Override
    public void initialize() {
        // Only the right tree gets click, check and drag listeners, since it is the one the user
        // edits.
        TreeView treeView = getView().getControl(TREE_RIGHT);
        treeView.addTreeNodeClickListener(this);
        //树控件新增树节点复选框勾选事件监听
        treeView.addTreeNodeCheckListener(this);
        addTreeNodeDragListener(TREE_RIGHT);
    }

    /**
     * 注册控件的事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.addEnterListener(TREE_LEFT, TREE_RIGHT);
        this.addClickListeners(BTN_GO, BTN_BACK, "submit");
    }

    /**
     * 加载左右两棵组织树
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The right root is labelled with resource AbstractOrgGroupSelectPlugin_0, the same key
        // removeOrg uses, so a rebuilt root keeps the same text.
        loadLeftTree();
        loadRightTree(ResManager.loadKDString("\u6c47\u603b\u7ec4\u7ec7", "AbstractOrgGroupSelectPlugin_0", "taxc-tctb-common", new Object[0]));
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTN_GO.equals(key)) {
            this.goClick();
        } else if (BTN_BACK.equals(key)) {
            this.removeOrg();
        }
        // This is a separate if rather than an else branch, so search-button keys reach the
        // parent's click handling whichever branch above ran.
        if (key.startsWith("searchbefore_") || key.startsWith("searchnext_")) {
            super.click(evt);
        }
        if ("submit".equals(key)) {
            // The org check runs before validate, and validate runs only if it passes. The view
            // closes only when both return true; each failing check shows its own message and
            // leaves the form open.
            if (!checkOrgConf()) {
                return;
            }
            if (!validate()) {
                return;
            }
            this.getView().close();
        }
    }

    /**
     * Collects the codes of every descendant, not of the node itself, in depth-first order. For
     * the right root -1, which has no data map, a root with child A (with child B) and child C
     * gives the codes of A, B and C. A null or childless node gives an empty list.
     */
    public List<String> getTreeOrg(TreeNode treeNode) {
        List<String> idlist = new ArrayList<>();
        if (Objects.isNull(treeNode)){
            return idlist;
        }
        if (CollectionUtils.isEmpty(treeNode.getChildren())) {
            return idlist;
        }
        for (TreeNode node : treeNode.getChildren()) {
            List<String> childIds = childList(node);
            idlist.addAll(childIds);
        }
        return idlist;
    }

    /**
     * Builds a code-to-name map over the node and all its descendants. Nodes whose data is null
     * are skipped, so the virtual root adds nothing. A duplicate code keeps the name seen last.
     */
    public Map<String, String> getTreeOrgMap(TreeNode treeNode) {
        Map<String, String> map = new HashMap<>();
        if (Objects.isNull(treeNode)){
            return map;
        }
        map = getChildMap(map, treeNode);
        return map;
    }

    private Map<String, String> getChildMap(Map<String, String> map, TreeNode treeNode) {
        if (Objects.isNull(treeNode)){
            return map;
        }
        // The data must be a string map as built by loadLeftTree or loadRightTree.
        Map<String, String> treeMap = (Map<String, String>) treeNode.getData();
        if (treeMap != null) {
            map.put(treeMap.get("orgcode"), treeMap.get("orgname"));
        }
        if (!CollectionUtils.isEmpty(treeNode.getChildren())) {
            for (TreeNode node : treeNode.getChildren()) {
                Map<String, String> childMap = getChildMap(map, node);
                map.putAll(childMap);
            }
        }
        return map;
    }

    private List<String> childList(TreeNode treeNode) {
        List<String> idlist = new ArrayList<>();
        if (Objects.isNull(treeNode)) {
            return idlist;
        }
        // The data is cast without a null check, so every node below the root must carry a data
        // map. A missing orgcode yields a null entry.
        idlist.add((String) ((Map) (treeNode.getData())).get("orgcode"));
        if (!CollectionUtils.isEmpty(treeNode.getChildren())) {
            for (TreeNode node : treeNode.getChildren()) {
                List<String> childIds = childList(node);
                idlist.addAll(childIds);
            }
        }
        return idlist;
    }

    public boolean checkOrgConf() {
        TreeNode rightTreeNode = this.getRoot(TREE_RIGHT);
        List<String> orgs = this.getTreeOrg(rightTreeNode);
        // Removes null or blank codes so that only real codes go into the query.
        orgs = orgs.stream().filter(x -> StringUtils.isNotBlank(x)).collect(Collectors.toList());
        Map<String, String> map = this.getTreeOrgMap(rightTreeNode);
        // 2.查询拟定汇总主体设置的主体信息
        QFilter[] qFilter = {new QFilter("orgid.number", "in", orgs)};
        // Loads only the orgid.number field of tctb_tax_main records whose org number is among the
        // collected codes.
        DynamicObject[] orgAar = BusinessDataServiceHelper.load("tctb_tax_main", "orgid.number",
                qFilter);

        // 3.拟定疑似总机构中哪些不是主体信息
        List<String> existNumberList = new ArrayList<>(16);
        for (int i = 0; i < orgAar.length; i++) {
            String orgNumber = orgAar[i].getString("orgid.number");
            existNumberList.add(orgNumber);
        }

        // 4.找出未维护纳税主体信息的组织
        List<String> noExistList = new ArrayList<>();
        // Each code with no matching record contributes its org name. For example, with codes [A,
        // B] and a record only for A, the list holds B's name.
        for (String number : orgs) {
            if (!existNumberList.contains(number)) {
                noExistList.add(map.get(number));
            }
        }
        if (noExistList.size() > 0) {
            // The names are joined by the escaped separator character and followed by localized
            // message _1. The list is non-empty here, so the result is a tip and false.
            String join = StringUtils.join(noExistList.toArray(), '\u3001');
            String msg = join.concat(ResManager.loadKDString("\u8bf7\u5148\u5728\u201c\u57fa\u7840\u8bbe\u7f6e>\u7a0e\u52a1\u7ec4\u7ec7\u7ba1\u7406>\u7eb3\u7a0e\u4e3b\u4f53\u4fe1\u606f\u201d\u4e2d\u5b8c\u5584\u7a0e\u52a1\u4fe1\u606f\u3002", "AbstractOrgGroupSelectPlugin_1", "taxc-tctb-common", new Object[0]));
            this.getView().showTipNotification(msg);
            return false;
        }

        return true;
    }

    /**
     * 提交前的校验，由子类实现
     */
    public abstract boolean validate();


    public void removeOrg() {
        this.backClick(ResManager.loadKDString("\u6c47\u603b\u7ec4\u7ec7", "AbstractOrgGroupSelectPlugin_0", "taxc-tctb-common", new Object[0]));
    }

    /**
     * 将左树选中的组织添加到右树勾选的节点下
     */
    public void goClick() {
        // 获取左树选中节点
        TreeView treeView = getView().getControl(TREE_LEFT);
        TreeNode treeNode;
        // Left node ids are the organizations' numeric ids as strings, which is what
        // Long.parseLong below expects.
        List<String> selectIds = treeView.getTreeState().getSelectedNodeId();
        if (selectIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5de6\u6811\u8282\u70b9\u3002", "AbstractOrgGroupSelectPlugin_2", "taxc-tctb-common", new Object[0]));
            return;
        }

        // 查询集团组织信息的中国区（境内）主体信息
        List<Long> orgIds = selectIds.stream().map(v -> Long.parseLong(v)).distinct().collect(Collectors.toList());
        TaxResult<List<DynamicObject>> result = TaxcOrgDataServiceHelper
                .queryTaxcOrgByOrgIdsAndTaxationsysId(orgIds, TaxationsysMappingEnum.CHN.getId(), true);
        Map<Long, DynamicObject> orgMap = new HashMap<Long, DynamicObject>(10);
        // If the call fails or returns null, orgMap stays empty and the disabled-status check
        // below never stops a node.
        if (result != null && result.isSuccess()) {
            DynamicObjectCollection entries = null;
            for (DynamicObject org : result.getData()) {
                entries = org.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entries) {
                    // Keeps only the entry for the CHN taxation system. If an org has several such
                    // entries, the last one wins.
                    if (entry.getLong("entry_taxationsys.id") == TaxationsysMappingEnum.CHN.getId()) {
                        orgMap.put(org.getLong("org.id"), entry);
                    }
                }
            }
        }

        // 获取右树勾选节点的ID
        List<String> currIds = ((TreeView) this.getView().getControl(TREE_RIGHT)).getTreeState().getCheckedNodeIds();
        // 校验右树不能多选
        if (currIds.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("\u53f3\u6811\u6700\u591a\u9009\u62e9\u4e00\u4e2a\u7ec4\u7ec7\u4f5c\u4e3a\u4e0a\u7ea7\uff0c\u8bf7\u4fee\u6539\u3002", "AbstractOrgGroupSelectPlugin_3", "taxc-tctb-common", new Object[0]));
            return;
        }
        if (EmptyCheckUtils.isEmpty(currIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5728\u53f3\u4fa7\u9009\u62e9\u4e00\u4e2a\u7ec4\u7ec7\u4f5c\u4e3a\u4e0a\u7ea7\u3002", "AbstractOrgGroupSelectPlugin_4", "taxc-tctb-common", new Object[0]));
            return;
        }

        String currId = currIds.get(0);
        // This is the cached node of the checked parent. New children are attached to it as well
        // as to the view.
        treeNode = this.getNode(TREE_RIGHT, currId);

        // 子类获取额外的校验结果(返回key:组织id、value:校验失败的信息)
        Map<String, String> validatorResult = this.goClickValidatorResult(selectIds);
        // 校验当前用户是否有左树中所有组织的操作权限
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "tctb_org_group_latest", "47150e89000000ac");
        DynamicObject entryDy = null;
        for (String nodeId : selectIds) {
            TreeNode treeMode = this.getNode(TREE_LEFT, nodeId);
            // 校验左树组织权限：用户拥有所有组织权限或拥有当前组织的权限
            if (hasPermOrgResult.hasAllOrgPerm() || hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(nodeId))) {
                // 只允许启用状态的组织被选择
                entryDy = orgMap.get(Long.parseLong(nodeId));
                // Status "0" marks a disabled organization, which is reported with its code and
                // name and skipped. An org with no CHN entry is not stopped here.
                if (entryDy != null && "0".equals(entryDy.getString("entry_status"))) {
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("\u7ec4\u7ec7\u7f16\u7801:%1$s\u7ec4\u7ec7\u540d\u79f0:%2$s\u5df2\u7981\u7528\uff0c\u5982\u9700\u8bbe\u4e3a\u6c47\u603b\u7ec4\u7ec7\uff0c\u8bf7\u5148\u5728\u7a0e\u52a1\u7ec4\u7ec7\u4e2d\u542f\u7528\u3002", "AbstractOrgGroupSelectPlugin_6", "taxc-tctb-common", new Object[0]), ((Map) treeMode.getData()).get("orgcode"), treeMode.getText()));
                    continue;
                }
                // 子类获取的校验结果不为空且包含当前组织，则不生成节点
                if (validatorResult != null && validatorResult.containsKey(nodeId)) {
                    this.getView().showErrorNotification(validatorResult.get(nodeId));
                    continue;
                }

                // The copy keeps the left node's id, text and data map, so the later code and name
                // lookups on the right tree work. Its parent is set to the checked right node.
                TreeNode node = new TreeNode();
                node.setId(treeMode.getId());
                node.setText(treeMode.getText());
                node.setParentid(treeNode.getId());
                node.setData(treeMode.getData());
                treeNode.addChild(node);
                this.addNode(TREE_RIGHT, currId, node);
            } else {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("\u5f53\u524d\u7528\u6237\u65e0\u7ec4\u7ec7\u201c%s\u201d\u7684\u64cd\u4f5c\u6743\u9650\uff0c\u5982\u9700\u64cd\u4f5c,\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u8fdb\u884c\u7528\u6237\u6388\u6743\u3002", "AbstractOrgGroupSelectPlugin_5", "taxc-tctb-common", new Object[0]), treeMode.getText()));
            }
        }

        // 展开右树当前选中的节点
        this.expand(TREE_RIGHT, currId);
    }

    /**
     * 子类获取额外的校验结果
     */
    protected Map<String, String> goClickValidatorResult(List<String> selectIds) {
        // The default adds no extra checks.
        return null;
    }

    public void backClick(String rootName) {
        TreeView treeView = getView().getControl(TREE_RIGHT);
        // Uses the selected nodes, not the checked ones as goClick does, to decide what to delete.
        List<String> selectIds = treeView.getTreeState().getSelectedNodeId();
        treeView.deleteNodes(selectIds);
        // 选中了根节点
        if (selectIds.contains("-1")) {
            // 重新生成根节点
            TreeNode root = new TreeNode();
            root.setId("-1");
            root.setText(rootName);
            root.setParentid("");
            treeView.deleteAllNodes();
            treeView.addNode(root);
            this.setRoot(TREE_RIGHT, root);
        } else {
            // 组织节点
            TreeNode root = this.getRoot(TREE_RIGHT);
            for (String id : selectIds) {
                root.deleteChildNode(id);
            }
            treeView.deleteNodes(selectIds);
            this.setRoot(TREE_RIGHT, root);
        }
        // Ends with the root clicked, so the tree has a current node after deletion.
        treeView.treeNodeClick("", "-1");

    }

    /**
     * 加载启用状态的组织到左侧组织树
     */
    public void loadLeftTree() {
        // Only organizations whose status is "1" are queried. An empty or null result returns
        // without binding, leaving the left tree empty.
        DynamicObjectCollection dcs = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("status", "1"));
        if (dcs == null || dcs.isEmpty()) {
            return;
        }
        List<TreeNode> nodeList = new ArrayList<>();
        for (DynamicObject obj : dcs) {
            TreeNode leftRoot = new TreeNode();
            String id = obj.getString("id");
            String name = obj.getString("name");
            String parentid = obj.getString("parentid");
            // The parent id is what places each node in the hierarchy when the list is bound.
            leftRoot.setParentid(parentid);
            leftRoot.setId(id);
            leftRoot.setText(name);

            // 左树对组织编码进行存储
            Map<String, String> data = new HashMap<String, String>();
            data.put("orgname", name);
            data.put("orgcode", obj.getString("number"));
            leftRoot.setData(data);
            nodeList.add(leftRoot);
        }
        this.bind(TREE_LEFT, nodeList);
        // 展开左树所有节点
        TreeUtils.expandAll((TreeView) this.getView().getControl(TREE_LEFT), this.getRoot(TREE_LEFT));

    }

    /**
     * 根据页面参数中的组织信息Json串加载右侧组织树
     */
    public void loadRightTree(String rootName) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Expects a JSON array whose objects carry orgid, orgname, parentid and orgcode.
        JSONArray jSONArray = (JSONArray) customParams.get("listNode");
        List<TreeNode> listNode = new ArrayList<>(jSONArray.size());
        TreeNode node;
        JSONObject jsonObj;
        for (int i = 0; i < jSONArray.size(); i++) {
            jsonObj = jSONArray.getJSONObject(i);

            node = new TreeNode();
            node.setId(jsonObj.getString("orgid"));
            node.setText(jsonObj.getString("orgname"));
            node.setParentid(jsonObj.getString("parentid"));
            Map<String, String> data = new HashMap<String, String>();
            data.put("orgname", jsonObj.getString("orgname"));
            data.put("orgcode", jsonObj.getString("orgcode"));
            node.setData(data);
            listNode.add(node);
        }

        // 默认添加虚拟节点
        TreeNode rootRight = new TreeNode();
        rootRight.setId("-1");
        rootRight.setText(rootName);
        rootRight.setParentid("");

        List<TreeNode> nodeList = new ArrayList<>();
        nodeList.add(rootRight);
        nodeList.addAll(listNode);
        rootRight.setIsOpened(true);

        this.bind(TREE_RIGHT, nodeList);
        TreeView treeView = (TreeView) this.getControl(TREE_RIGHT);
        // Focusing and clicking the root makes it the current node when the form opens.
        treeView.focusNode(rootRight);
        treeView.treeNodeClick(null, rootRight.getId());

    }

}
