/*
 * Maintains a form that groups organizations into a tree entry "orgrow" for a tax type, and
 * derives a second entry, "entryentity", from that tree. The "orgselect" toolbar item opens a
 * modal picker. Its closed callback rebuilds the tree recursively, carries over values cached by
 * org id, rebuilds entryentity from the current zfjgsefpfs, and recomputes the first row's shareid
 * flag. Property changes toggle shareid, kdqjyqylx and issuesbb by tax type and summaryway, filter
 * the zfjgsefpfs combo, and range-check fixedratio. When the view's entity is tctb_xorg_group,
 * rows marked as deleted are skipped, entrysrcid and entrysrcid1 are restored, and change types
 * are reset through XBillChangeHelper.
 */
package kd.taxc.tctb.formplugin.org;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.taxc.bdtaxr.common.enums.changemodel.BizChangeStatusEnum;
import kd.taxc.bdtaxr.common.enums.changemodel.BizChangeTypeEnum;
import kd.taxc.bdtaxr.formplugin.changemodel.helper.XBillChangeHelper;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.PermissionUtils;

/**
 * Acts as the form plugin and also as the close callback target, so the picker result comes back
 * to closedCallBack on this same instance.
 */
public class OrgGroupPlugin extends AbstractFormPlugin implements ICloseCallBack, UploadListener, AttachmentMarkListener {

    /**
     * Key of the tree entry that holds the selected organizations; every tree rebuild and share
     * recalculation works on it.
     */
    private static final String ENTRYGRID_NAME = "orgrow";
    private static final String BUTTON_SAVE = "button_save";
    /**
     * Declaration value written on level-1 rows by createNewEntryRow; deeper rows get
     * STATUS_CHILD, and initDeclareCompanyType reads both.
     */
    private static final String STATUS_PARENT = "2";
    private static final String STATUS_CHILD = "3";
    public static final String TAX_CIT = "qysds";
    public static final String TAX_ZZS="zzs";
    public static final String TAX_SLJSJJ = "sljsjj";
    public static final String TAX_CWBB="cwbb";

    private static final String FIELD_CREATETIME = "createtime";
    private static final String FIELD_MODIFYTIME = "modifytime";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_STATUS = "status";
    private static final String FIELD_EFFECTDATE = "effectdate";
    private static final String FIELD_INVALIDDATE = "invaliddate";
    private static final String FIELD_CREATOR = "creator";
    public static final String FIELD_TAXTYPE = "taxtype";
    private static final String FIELD_ORGCODE = "orgcode";
    private static final String FIELD_ORGNAME = "orgname";
    private static final String FIELD_DECLARATION = "declaration";
    private static final String FIELD_SHAREID = "shareid";
    private static final String FIELD_ORGID = "orgid";
    private static final String FIELD_PARENTID = "parentid";
    private static final String FIELD_REMARK = "remark";
    private static final String FIELD_SUMMARYORGTYPE = "summaryorgtype";
    private static final String FIELD_SUMMARYWAY = "summaryway";
    private static final String FIELD_PARTICIPATION = "participation";
    private static final String FIELD_COLLECTORG = "collectorg";
    private static final String FIELD_LEVEL = "level";
    private static final String FIELD_LEVEL_NAME = "levelname";
    private static final String ID = "id";
    private static final String PID = "pid";
    private static final String ISGROUPNODE = "isgroupnode";
    private static final String FIELD_ISSUESBB = "issuesbb";
    private static final String ITEM_ORGSELECT = "orgselect";
    private static final String KDQJYQYLX = "kdqjyqylx";
    /**
     * Compared with the zfjgsefpfs value in buildEntryRow; only this value fills entryentity, and
     * any other value leaves it empty.
     */
    private final static String STATUS_SUMMARIZE = "2";
    private final static String STATUS_UNSUMMARIZE = "3";
    private static final Charset UTF_8 = StandardCharsets.UTF_8;

    private static final String FS_BASEINFO = "fs_baseinfo";
    private static final String ARAP = "arap";
    private static final String PARAMAP = "paramap";
    /**
     * orgrow rows keep their source id and change type in entrysrcid and entrychangetype, while
     * entryentity rows use entrysrcid1.
     */
    public static final String ORG_ENTRYSRCID = "entrysrcid";
    public static final String ORG_ENTRYCHANGETYPE = "entrychangetype";
    public static final String PARAM_ENTRYSRCID = "entrysrcid1";
    public static final String PARAM_ENTRYCHANGETYPE = "entrychangetype1";

    @Override
    public void initialize() {
    }

    @Override
    public void registerListener(EventObject e) {
        // Both toolbars are registered so that itemClick receives the "orgselect" item.
        this.addItemClickListeners("toolbarap");
        this.addItemClickListeners("rowtoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Hides the shareid column and issuesbb for a new bill; visibleShareid runs afterwards and
        // shows shareid again when the tax type is qysds, so the order of these calls matters.
        getView().setVisible(Boolean.FALSE, new String[]{FIELD_SHAREID,FIELD_ISSUESBB});
        TreeEntryGrid treeEntryGrid = this.getControl(ENTRYGRID_NAME);
        //默认收起树形分录
        treeEntryGrid.setCollapse(true);
        visibleShareid();
    }

    @Override
    public void afterBindData(EventObject e) {
        Object pk = getModel().getDataEntity().getPkValue();
        // A primary key of "0" is treated like a new, unsaved bill, so the permission check only
        // applies to saved bills.
        if (EmptyCheckUtils.isNotEmpty(pk) && !StringUtils.equals("0", String.valueOf(pk))) {
            // 编辑态的页面, 如果没有指定权限, 则设置相关按钮和字段不可用
            boolean hasSpecificPerm = PermissionUtils.hasSpecificPerm(getView(), "4715a0df000000ac");
            // Without the specific permission, the save button and the listed containers are
            // disabled, which leaves a saved bill read-only on this form.
            if (!hasSpecificPerm) {
                getView().setEnable(Boolean.FALSE, new String[]{"button_save"});
                getView().setEnable(Boolean.FALSE, new String[]{"fs_baseinfo"});
                getView().setEnable(Boolean.FALSE, new String[]{"arap"});
                getView().setEnable(Boolean.FALSE, new String[]{"orgselect"});
                getView().setEnable(Boolean.FALSE, new String[]{"paramap"});
            }
        }
        visibleShareid();
        TreeEntryGrid treeEntryGrid = this.getControl(ENTRYGRID_NAME);
        //默认展开分录
        treeEntryGrid.setCollapse(false);
        //是否分享结果可用
        IDataModel model = getModel();
        // Only level-2 rows can edit shareid; the level-1 value is derived from its children in
        // propertyChanged.
        int count = model.getEntryRowCount(ENTRYGRID_NAME);
        for (int i = 0; i < count; i++) {
            Integer level = (Integer) model.getValue(FIELD_LEVEL, i);
            if (level == 2) {
                getView().setEnable(true, i, new String[] {FIELD_SHAREID});
            } else {
                getView().setEnable(false, i, new String[] {FIELD_SHAREID});
            }
        }
        // Combo items set on the control are not stored with the data, so the zfjgsefpfs filter is
        // applied again on every load.
        String ybtsehffs = (String) this.getModel().getValue("ybtsehffs");
        setComboList(ybtsehffs);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so this handler assumes one changed
        // value per event.
        Object itemvalue = e.getChangeSet()[0].getNewValue();
        // A tax type change re-evaluates column visibility and kdqjyqylx codes; issuesbb is shown
        // only for zzs combined with summaryway "1".
        if (FIELD_TAXTYPE.equals(name)) {
            visibleShareid();
            setkdqjyqylx();

            //增值税且汇总方式为合并申报
            if(TAX_ZZS.equals(itemvalue) && "1".equals(getModel().getValue("summaryway"))){
                getView().setVisible(true,new String[] {FIELD_ISSUESBB});
            }else{
                getView().setVisible(false,new String[] {FIELD_ISSUESBB});
            }
        }

        // When a level-2 row's shareid changes, the level-1 row it rolls up to becomes the OR of
        // shareid over every non-level-1 row with the same collectorg. Example: root A with
        // B=false and C=true gives A=true. Writing the root's value fires this handler again for a
        // level-1 row, which the level check ignores.
        if (FIELD_SHAREID.equals(name) && ((Integer) e.getChangeSet()[0].getDataEntity().get(FIELD_LEVEL)  == 2) ) {
            TreeEntryGrid tree = this.getControl(ENTRYGRID_NAME);
            if(tree.getSelectRows() != null && tree.getSelectRows().length > 0){
                int selectRow = tree.getSelectRows()[0];
                //归集主体
                String orgid = (String) getModel().getValue("collectorg", selectRow);

                boolean flag = false;
                DynamicObjectCollection entryList = this.getModel().getEntryEntity(ENTRYGRID_NAME);
                // If no row's org id matches collectorg, rootIndex stays 0 and the first row
                // receives the result.
                int rootIndex = 0;
                for (int i = 0; i < entryList.size(); i++) {
                    DynamicObject dynamicObject = entryList.get(i);
                    String id = dynamicObject.getDynamicObject(FIELD_ORGID).getString(ID);
                    if (orgid.equals(id)) {
                        rootIndex = i;
                    }
                    // Level is compared here as a string, whereas afterBindData reads it as an
                    // Integer.
                    if (dynamicObject.getString("collectorg").equals(orgid) && !dynamicObject.getString("level").equals("1")) {
                        boolean isShare = dynamicObject.getBoolean("shareid");
                        flag |= isShare;
                    }
                }
                //根据自己的子孙决定是否分享，如果是子孙法人都不分享则设为不分享，如果有父分享则，父也设为分享
                getModel().setValue(FIELD_SHAREID, flag, rootIndex);
                // The kdqjyqylx code depends on shareid, so it is recomputed for every row after
                // the roll-up.
                setkdqjyqylx();
            }
        }
        // Either apportioning input invalidates the chosen zfjgsefpfs, so it is cleared and its
        // options are filtered again against the new ybtsehffs and fpxssrfw values.
        if ("ybtsehffs".equals(name) || "fpxssrfw".equals(name)) {
            //如果改变分摊比例，总分机构的分摊方式设置为空。
            getModel().setValue("zfjgsefpfs", null);
            setComboList((String) getModel().getValue("ybtsehffs"));
        }
        if ("zfjgsefpfs".equals(name)) {
            // A new zfjgsefpfs value rebuilds entryentity from the current tree.
            buildEntryRow((String) itemvalue);
        }
        // When summaryway is "1", fixedratio must lie in (0,1]: 1 is accepted, while 0 or 1.2
        // shows the error and resets the value to zero.
        if ("fixedratio".equals(name) && "1".equals(getModel().getValue(FIELD_SUMMARYWAY))) {
            BigDecimal newValue = (BigDecimal) itemvalue;
            if (newValue.compareTo(BigDecimal.ONE) > 0 || newValue.compareTo(BigDecimal.ZERO) <= 0) {
                getView().showErrorNotification(ResManager.loadKDString("\"固定比例值\",超出数值范围(0,1]", "OrgGroupPlugin_0", "taxc-tctb-formplugin", new Object[0]));
                getModel().setValue("fixedratio", BigDecimal.ZERO);
            }
        }
        // Same issuesbb visibility rule as the tax type branch, seen from the summaryway side.
        if ("summaryway".equals(name)) {
            //增值税且汇总方式为合并申报
            if(TAX_ZZS.equals(getModel().getValue(FIELD_TAXTYPE)) && "1".equals(itemvalue)){
                getView().setVisible(true,new String[] {FIELD_ISSUESBB});
            }else{
                getView().setVisible(false,new String[] {FIELD_ISSUESBB});
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill starts unchanged, with no changer, change date or version, so it is not
        // treated as a change of its source.
        super.afterCopyData(e);
        //复制信息时要初始化变更状态
        getModel().setValue("changestatus", BizChangeStatusEnum.UNCHANGE.getValue());
        //清空变更人、变更时间
        getModel().setValue("changer", null);
        getModel().setValue("changedate", null);
        //清空版本
        getModel().setValue("version", null);
    }

    /**
     * Rebuilds the visible zfjgsefpfs options. Option "3" is dropped when ybtsehffs is "1", and
     * option "4" is kept only when both ybtsehffs and fpxssrfw are "1". Example: ybtsehffs "1"
     * with fpxssrfw "2" drops both 3 and 4, while ybtsehffs "2" keeps 3 and drops 4.
     */
    private void setComboList(String itemvalue) {
        ComboProp comboProp = (ComboProp) getModel().getProperty("zfjgsefpfs");
        String fpxssrfw = (String) getModel().getValue("fpxssrfw");
        List<ValueMapItem> combolist = comboProp.getComboItems();
        List<ComboItem> list = new ArrayList(combolist.size());
        for (ValueMapItem value : combolist) {
            if ((!"1".equals(itemvalue) || !"3".equals(value.getValue())) && ("1".equals(fpxssrfw) && "1".equals(itemvalue) || !"4".equals(value.getValue()))) {
                ComboItem item = new ComboItem();
                item.setValue(value.getValue());
                item.setCaption(value.getName());
                list.add(item);
            }
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl("zfjgsefpfs");
        // Only the control's item list is replaced; the property's own combo items are left as
        // they are.
        comboEdit.setComboItems(list);
    }

    /**
     * 重建'纳税主体'分录数据
     *
     * @param itemKey 总分机构分摊方式
     */
    private void buildEntryRow(String itemKey) {
        IDataModel model = this.getModel();
        int count = model.getEntryRowCount("entryentity");
        // 1. 将'全部子公司'分录的主键信息缓存起来, 恢复数据时填充
        Map<String, Map<String, Object>> oldValueMap = new HashMap<>(count);
        // On a change bill, the entrysrcid1 of each existing row is cached by org id before the
        // rows are deleted, so rebuilt rows can point back to their source rows.
        if (isChangeBill()) {
            for (int i = 0; i < count; i++) {
                Object orgIdObj = model.getValue("org", i);
                if (orgIdObj != null) {
                    String orgId = orgIdObj.toString();
                    // The org value may be a loaded DynamicObject or a plain id, and both are
                    // reduced to the id string used as the key.
                    if (orgIdObj instanceof DynamicObject) {
                        DynamicObject org = (DynamicObject) orgIdObj;
                        orgId = org.getString(ID);
                    }
                    Map<String, Object> map = new HashMap<>(4);
                    map.put("entrysrcid1", model.getValue("entrysrcid1", i));
                    oldValueMap.put(orgId, map);
                }
            }
        }
        // 2.删除'全部子公司'分录数据, 重新构建
        this.getModel().deleteEntryData("entryentity");
        DynamicObjectCollection orgrow = this.getModel().getEntryEntity("orgrow");
        List<String> orgIds = new ArrayList<>(10);
        // Rows are rebuilt only for the summarize value with a non-empty tree; any other
        // zfjgsefpfs value, including null, leaves entryentity empty.
        if (STATUS_SUMMARIZE.equals(itemKey) && orgrow.size() > 0) {
            DynamicObjectCollection entries = orgrow;
            // 3.如果当前为变更单, 则删除标记为'删除'的分录行
            if (isChangeBill()) {
                // Rows whose entrychangetype matches the DELETE value (ignoring case) are excluded
                // from the rebuild.
                entries = orgrow.stream().filter(v -> !BizChangeTypeEnum.DELETE.getValue().equalsIgnoreCase(v.getString("entrychangetype"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
            }
            // 4.构造'全部子公司'分录数据
            int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", entries.size());
            DynamicObject entry = null;
            for (int i = 0, length = rows.length; i < length; i++) {
                entry = entries.get(i);
                // orgIds collects the org of every rebuilt row and is later passed to
                // XBillChangeHelper to set change types.
                orgIds.add(entry.getDynamicObject("orgid").getString(ID));
                this.getModel().setValue("org", entry.get(FIELD_ORGID), i);
                this.getModel().setValue("declare", entry.get(FIELD_DECLARATION), i);
                // The four ratio fields always restart at zero on a rebuild; only entrysrcid1 is
                // carried over.
                this.getModel().setValue("ybxmhwbl", BigDecimal.ZERO, i);
                this.getModel().setValue("jzjthwbl", BigDecimal.ZERO, i);
                this.getModel().setValue("ybxmysbl", BigDecimal.ZERO, i);
                this.getModel().setValue("jzjtysbl", BigDecimal.ZERO, i);

                if (isChangeBill()) {
                    // 5.恢复数据
                    Map map = oldValueMap.get(entry.getDynamicObject("orgid").getString(ID));
                    if (map != null) {
                        // 恢复主键信息
                        this.getModel().setValue("entrysrcid1", map.get("entrysrcid1"), i);
                    }
                }
            }
        }
        // Change types are set even when no rows were built; in that case orgIds is empty.
        if (isChangeBill()) {
            // 6.设置 '全部子公司'分录 的变更类型
            XBillChangeHelper.setEntryChangeType(getView(), "entryentity", "org.id", orgIds);
        }
    }

    /**
     * Applies only to tax type qysds, and writes a code to every orgrow row by position. Must run
     * after shareid and declaration are final.
     */
    private void setkdqjyqylx() {
        if (!getModel().getValue(FIELD_TAXTYPE).equals(OrgGroupPlugin.TAX_CIT)) {
            return;
        }
        DynamicObjectCollection entryList = this.getModel().getEntryEntity(ENTRYGRID_NAME);
        int index = 0;
        for (DynamicObject dynamicObject : entryList) {
            this.getModel().setValue(KDQJYQYLX, initDeclareCompanyType(dynamicObject), index);
            index = index + 1;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Builds a flat list of node maps (orgid, orgname, orgcode, parentid) describing the
        // current tree, which the picker receives as the "listNode" custom parameter.
        if(ITEM_ORGSELECT.equals(key)){
            DynamicObjectCollection entryList = this.getModel().getEntryEntity(ENTRYGRID_NAME);
            List<Map<String, String>> listNode = new ArrayList<>();
            if(entryList!=null){
                for (DynamicObject obj:entryList) {
                    Map<String,String> map = new HashMap<>();
                    Object orgIdObj = obj.get(FIELD_ORGID);
                    // If orgid is not loaded as an object, the row's own id is used in its place.
                    if (orgIdObj instanceof DynamicObject) {
                        DynamicObject org = (DynamicObject)orgIdObj;
                        map.put(FIELD_ORGID, org.getString(ID));
                    } else {
                        map.put(FIELD_ORGID, obj.getString(ID));
                    }
                    map.put(FIELD_ORGNAME, obj.getString(FIELD_ORGNAME));
                    map.put(FIELD_ORGCODE, obj.getString("orgid.number"));

                    String parentid = obj.getString("parentid");
                    Object parentObj = obj.get("parentid");
                    if (parentObj instanceof DynamicObject) {
                        DynamicObject org = (DynamicObject)parentObj;
                        parentid = org.getString(ID);
                    }
                    // Top-level rows have no parent and are sent with parentid "-1".
                    if (parentid==null) {
                        parentid = "-1";
                    }
                    map.put(FIELD_PARENTID, parentid);
                    // On a change bill, rows already marked for deletion are left out of the
                    // picker.
                    if (!isChangeBill() || !BizChangeTypeEnum.DELETE.getValue().equalsIgnoreCase(obj.getString("entrychangetype"))) {
                        listNode.add(map);
                    }
                }
            }
            // The action id "orgselect" is what closedCallBack matches to handle the returned
            // tree.
            CloseCallBack closeCallBack = new CloseCallBack(this, "orgselect");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("listNode", listNode);
            showParameter.setFormId("tctb_org_group_select");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if ("orgselect".equals(event.getActionId())) {
            // The picker returns its root TreeNodes; a null result leaves the entry untouched.
            List<TreeNode> listNode = (List<TreeNode>) event.getReturnData();
            if(listNode==null){
                return;
            }
            // 1.将'纳税主体'分录的主键信息缓存起来
            IDataModel model = getModel();
            int count = model.getEntryRowCount("orgrow");
            Map<String, Map<String, Object>> oldValueMap = new HashMap<>(count);
            // Caches shareid, remark, level and issuesbb per org id before clearing the entry, so
            // orgs that are selected again keep their edits. If the same org appears twice, the
            // later row's values win.
            for (int i = 0; i < count; i++) {
                Object orgIdObj = model.getValue("orgid", i);
                String orgId = orgIdObj.toString();
                if (orgIdObj instanceof DynamicObject) {
                    DynamicObject org = (DynamicObject) orgIdObj;
                    orgId = org.getString(ID);
                }
                Object shareid = model.getValue("shareid", i);
                Object remark = model.getValue("remark", i);
                Object level = model.getValue("level", i);
                Object issuesbb = model.getValue("issuesbb", i);
                Map<String, Object> map = new HashMap<>();
                map.put("shareid", shareid);
                map.put("remark", remark);
                map.put("level", level);
                map.put("issuesbb", issuesbb);
                // 主键信息
                if (isChangeBill()) {
                    map.put("entrysrcid", model.getValue("entrysrcid", i));
                }
                oldValueMap.put(orgId, map);
            }

            // 2.删除分录数据
            this.getModel().deleteEntryData(ENTRYGRID_NAME);

            // 遍历建立树形结构
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRYGRID_NAME);
            // Rebuilds the tree starting at level 1 with no parent id and no collect org.
            createNewEntryRow(dynamicObjectCollection.getDynamicObjectType(), listNode, 1, null, null, oldValueMap);
            if (isChangeBill()) {
                // Collects the id of every node at any depth, including childless top-level nodes
                // that createNewEntryRow skips.
                List<String> orgIds = getOrgList(listNode);
                // 3.设置变更类型
                XBillChangeHelper.setEntryChangeType(getView(), "orgrow", "orgid.id", orgIds);
            }
            TreeEntryGrid treeEntry = (TreeEntryGrid) this.getView().getControl(ENTRYGRID_NAME);
            treeEntry.setCollapse(false);
            // entryentity mirrors orgrow, so it is rebuilt after the tree using the current
            // zfjgsefpfs.
            String itemvalue = (String) getModel().getValue("zfjgsefpfs");
            buildEntryRow(itemvalue);
            // Recomputes the first row's shareid and then the kdqjyqylx codes for the new tree.
            checkOrgIsNeedOpenShareID();
        }
    }

    /**
     * 判断是否为变更单
     */
    private boolean isChangeBill() {
        // A change bill is recognized only by the view's entity id.
        return "tctb_xorg_group".equalsIgnoreCase(this.getView().getEntityId());
    }

    // 收集每个结点及其所有下级结点的id
    private List<String> getOrgList(List<TreeNode> listNode) {
        // Null or empty input yields an empty list.
        if (listNode == null || listNode.size() == 0) {
            return new ArrayList<>(0);
        }

        List<String> orgList = new ArrayList<>(listNode.size());
        for (TreeNode node : listNode) {
            orgList.addAll(childList(node));
        }
        return orgList;
    }

    // 递归获取树结点下的所有id
    private List<String> childList(TreeNode treeNode) {
        // Collects ids in pre-order, each node before its descendants. Example: A with children B
        // and C, where C has child D, gives A, B, C, D.
        List<String> idlist = new ArrayList<>(10);
        if (treeNode == null) {
            return idlist;
        }
        idlist.add(treeNode.getId());

        if(!CollectionUtils.isEmpty(treeNode.getChildren())) {
            for (TreeNode node : treeNode.getChildren()) {
                idlist.addAll(childList(node));
            }
        }
        return idlist;
    }

    // 设置总部要不要分摊
    private void checkOrgIsNeedOpenShareID() {
        // Sets shareid on row 0, which after a rebuild is the first level-1 row, to the OR of
        // shareid over all non-level-1 rows. Unlike the propertyChanged path, this does not group
        // rows by collectorg.
        DynamicObjectCollection entryList = this.getModel().getEntryEntity(ENTRYGRID_NAME);
        boolean flag = false;
        int rootIndex = 0;
        for (DynamicObject dynamicObject : entryList) {
            if (!dynamicObject.getString("level").equals("1")) {
                boolean isShare = dynamicObject.getBoolean("shareid");
                flag |= isShare;
            }
            // Once any shared row is found, the result cannot change, so the scan stops.
            if (flag) {
                break;
            }
        }
        getModel().setValue(FIELD_SHAREID, flag, rootIndex);
        setkdqjyqylx();
    }


    /*
        递归构建树结构数据
    */
    private void createNewEntryRow(DynamicObjectType dynamicObjectType, List<TreeNode> listNode, int level, Long pid, String collectOrg, Map<String, Map<String, Object>> oldValueMap) {
        // Empty or null children end the recursion.
        if (listNode == null || listNode.isEmpty()) {
            return;
        }
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getView().getControl(ENTRYGRID_NAME);
        ClientViewProxy client = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        String taxType = (String) getModel().getValue(FIELD_TAXTYPE);
        // One id is generated per node in this list. pkIndex advances only for created rows, so
        // ids for skipped nodes are left unused at the end.
        long[] pks = DBServiceHelper.genLongIds("tctb_org_group_latest.orgrow", listNode.size());
        int pkIndex = 0;
        for (TreeNode node : listNode) {
            // A level-1 node without children is not added, so each group needs at least one
            // member org.
            if (level == 1 && (node.getChildren() == null || node.getChildren().isEmpty())) {
                continue;
            }
            DynamicObject dd = new DynamicObject(dynamicObjectType);
            // id and pid are set before insertion so the tree grid nests the row under its parent
            // row.
            dd.set(ID, pks[pkIndex]);
            dd.set(PID, pid);
            int index = this.getModel().createNewEntryRow(ENTRYGRID_NAME, dd);
            boolean isgroupnode = false;
            // Level 1 gets declaration "2" and deeper levels get "3"; initDeclareCompanyType reads
            // this value.
            this.getModel().setValue(FIELD_DECLARATION, level == 1 ? STATUS_PARENT : STATUS_CHILD, index);
            Map<String, String> data = (Map<String, String>) node.getData();
            this.getModel().setValue(FIELD_ORGCODE, data.get(FIELD_ORGCODE), index);
            this.getModel().setValue(FIELD_ORGID, node.getId(), index);
            this.getModel().setValue(FIELD_ORGNAME, node.getText(), index);
            this.getModel().setValue(FIELD_PARENTID, node.getParentid(), index);
            this.getModel().setValue(ISGROUPNODE, isgroupnode, index);
            this.getModel().setValue(FIELD_LEVEL, level, index);
            this.getModel().setValue(FIELD_LEVEL_NAME, level, index);
            // 是否分享控制只有子公司可以填写
            getView().setEnable(level == 2, index, new String[] {FIELD_SHAREID});
            // Levels 1 and 2 default to shareid "1" and issuesbb true; deeper levels keep the
            // field defaults.
            if(level == 1 || level == 2) {
                this.getModel().setValue(FIELD_SHAREID, "1", index);
                this.getModel().setValue(FIELD_ISSUESBB, Boolean.TRUE, index);
            }
            // collectOrg becomes the level-1 node's id and is passed down unchanged to all of its
            // descendants.
            if (level == 1) {
                collectOrg = node.getId();
            }
            this.getModel().setValue(FIELD_COLLECTORG, collectOrg, index);

            // Restores cached values: remark always; shareid only for qysds and issuesbb only for
            // zzs, each only when the org was level 2 before and is still level 2.
            Map<String, Object> oldMap = oldValueMap.get(node.getId());
            if (oldMap != null) {
                // The cached level is an Object and is unboxed here to compare it with the new
                // level.
                int oldLevle = (int) oldMap.get("level");
                if (level == 2 && oldLevle == level && TAX_CIT.equals(taxType)) {
                    this.getModel().setValue(FIELD_SHAREID, oldMap.get(FIELD_SHAREID), index);
                }

                this.getModel().setValue("remark", oldMap.get("remark"), index);

                if (level == 2 && oldLevle == level && TAX_ZZS.equals(taxType)) {
                    this.getModel().setValue(FIELD_ISSUESBB, oldMap.get(FIELD_ISSUESBB), index);
                }
                // On a change bill, entrysrcid links the rebuilt row back to its source row.
                if (isChangeBill()) {
                    // 恢复分录主键
                    this.getModel().setValue("entrysrcid", oldMap.get("entrysrcid"), index);
                }
            }
            // Pushes isgroupnode straight to the client grid, in addition to setting it in the
            // model.
            client.setEntryFieldValue(treeEntry, ISGROUPNODE, index, isgroupnode);
            // kdqjyqylx is computed after shareid has been restored, so the code reflects the
            // restored share.
            if (getModel().getValue(FIELD_TAXTYPE).equals(OrgGroupPlugin.TAX_CIT)) {
                DynamicObject entryRowEntity = getModel().getEntryRowEntity(ENTRYGRID_NAME, index);
                this.getModel().setValue(KDQJYQYLX, initDeclareCompanyType(entryRowEntity), index);
            }
            // Children are built with this row's generated id as their pid, one level deeper.
            createNewEntryRow(dynamicObjectType, node.getChildren(), level + 1, pks[pkIndex], collectOrg, oldValueMap);
            pkIndex = pkIndex + 1;
        }
    }

    private void visibleShareid() {
        String taxType = (String) getModel().getValue(FIELD_TAXTYPE);
        // The shareid and kdqjyqylx columns are visible only for tax type qysds.
        getView().setVisible(TAX_CIT.equals(taxType), new String[]{FIELD_SHAREID, KDQJYQYLX});
    }

    /**
     * Maps declaration and shareid to a code: "2" with true gives "210", "2" with false gives
     * "220", "3" with true gives "311", and "3" with false gives "312". A null row or any other
     * declaration falls back to "100".
     */
    private String initDeclareCompanyType(DynamicObject object) {
        String declareType = "100";
        if (object != null) {
            String declaration = object.getString("declaration");
            Boolean share = object.getBoolean("shareid");
            if (STATUS_PARENT.equals(declaration) && Boolean.TRUE.equals(share)) {
                declareType = "210";
            } else if (STATUS_PARENT.equals(declaration) && Boolean.FALSE.equals(share)) {
                declareType = "220";
            } else if (STATUS_CHILD.equals(declaration) && Boolean.TRUE.equals(share)) {
                declareType = "311";
            } else if (STATUS_CHILD.equals(declaration) && Boolean.FALSE.equals(share)) {
                declareType = "312";
            }
        }
        return declareType;
    }

}
