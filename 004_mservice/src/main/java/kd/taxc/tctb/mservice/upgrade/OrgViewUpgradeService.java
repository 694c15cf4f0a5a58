/*
 * Sets up a fixed organization view for the tax module during an upgrade. If the view schema is
 * missing it is created. If the view has no structure rows it is built in three steps, in this
 * order. First a root node for the tenant's root org is saved. Then every row of tctb_org_entity
 * is copied into bos_org_structure under the view. Finally a recursive walk down from the root org
 * rewrites each node's path fields. Progress and errors are appended to one shared StringBuilder,
 * which becomes the upgrade log.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.common.util.DBUtils;
import kd.taxc.common.util.ThrowableHelper;

/**
 * @Description 插入组织视图元数据
 */
public class OrgViewUpgradeService implements IUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(OrgViewUpgradeService.class);
    /**
     * Number given to the view schema when addViewSchema creates it.
     */
    private static final String NUMBER = "10_taxc";
    /**
     * Serves both as the primary key of the view schema and as the "view" value on every structure
     * row, so every query in this class is scoped to this one view.
     */
    private static final long VIEWID = 947076820862300160L;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Success is set before any work runs and is not changed afterwards; failures inside the
        // structure build end up only in the log text and the error log.
        result.setSuccess(true);
        StringBuilder message =new StringBuilder( ResManager.loadKDString("执行组织视图脚本过程",
                "OrgViewUpgradeService_0",
                "taxc-tctb-mservice", new Object[0]));
        //初始数据
        create(message);
        result.setLog(ResManager.loadKDString(message.toString(),
                "OrgViewUpgradeService_0",
                "OrgViewUpgradeService_1", new Object[0]));
        return result;
    }

    /**
     * Builds the view from whatever state it is in. Both checks make the method idempotent: the
     * schema is created only if absent, and the tree is built only while the view has no structure
     * rows.
     */
    public void create(StringBuilder message){
        //判断视图是否存在
        QFilter orgViewSchemafilter = new QFilter("id", "=", VIEWID);
        DynamicObjectCollection orgViewSchema = QueryServiceHelper.query("bos_org_viewschema",
                "id,number,name",
                new QFilter[]{orgViewSchemafilter});
        if (Objects.isNull(orgViewSchema) || orgViewSchema.isEmpty()) {
            //新增视图
            addViewSchema();
        }

        //调用方案获取组织
        String orgFields = "id,org";
        QFilter viewFilter = new QFilter("view", "=", VIEWID);
        QFilter[] orgfilters = new QFilter[]{viewFilter};
        DynamicObjectCollection orgIds = QueryServiceHelper.query("bos_org_structure", orgFields, orgfilters);
        // The tree is built only when the view has no structure rows at all. A partially built
        // view is therefore never completed on a rerun.
        if (Objects.nonNull(orgIds) && orgIds.isEmpty()) {
            // The outer catch only logs, so a failure while copying orgs or rewriting paths does
            // not abort the upgrade.
            try {
                // A failure to save the root is recorded in the message, but the org copy still
                // runs.
                try {
                    //添加根节点
                    saveRoot();
                    message.append(ResManager.loadKDString("1、保存根节点成功 。",
                            "OrgViewUpgradeService_2",
                            "taxc-tctb-mservice", new Object[0]));
                } catch (Exception e) {
                    message.append(ResManager.loadKDString("1、保存根节点失败 。",
                            "OrgViewUpgradeService_3",
                            "taxc-tctb-mservice", new Object[0])).append( e.getMessage());
                }
                //新增所有组织
                addViewOrg(message);
                //更新组织展示
                updateOther(OrgUnitServiceHelper.getRootOrgId());
            }catch (Exception e){
                LOGGER.error(ThrowableHelper.toString(e));
            }
        }
    }

    /**
     * 新增视图模型
     */
    private void addViewSchema(){
        // Creates the schema row with the fixed id and number, already audited and enabled.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");
        dynamicObject.set("id", VIEWID);
        dynamicObject.set("number", NUMBER);
        dynamicObject.set("treetype", "10");
        dynamicObject.set("isdefault", "0");
        dynamicObject.set("status", "C");
        dynamicObject.set("enable", "1");
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("name", getName());
        dynamicObject.set("treetypeid", "10");
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 新增映射组织
     *
     * @param message
     */
    private void addViewOrg(StringBuilder message) {
        // Reads every org entity with no filter, ordered by parentid, and turns each into one
        // structure row of the view.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tctb_org_entity", "id,name,number,parentid,orgfield",
                new QFilter[]{}, " parentid asc ");
        for (DynamicObject orgObject :dynamicObjects){
            DynamicObject taxcOrgObj = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
            long id = orgObject.getLong("id");
            String name = orgObject.getString("name");
            String number = orgObject.getString("number");
            // A parentid of "-1" marks a top-level org, which is hung under 100000, the org that
            // saveRoot stores on the root node. For example "-1" becomes 100000, while "123" stays
            // 123.
            Long parentid = "-1".equalsIgnoreCase(orgObject.getString("parentid")) ? 100000L : orgObject.getLong("parentid");
            // The number, name and level are only provisional: updateOther later prefixes the
            // first two with the parent path and recomputes the level.
            taxcOrgObj.set("longnumber", number);
            taxcOrgObj.set("fullname",name);
            taxcOrgObj.set("level",1);
            // The structure id, masterid and org all reuse the entity's id. This lets updateOther
            // find children by matching parent against an org id.
            taxcOrgObj.set("id",id);
            taxcOrgObj.set("masterid",id);
            taxcOrgObj.set("view", VIEWID);
            taxcOrgObj.set("org",orgObject.getString("id"));
            taxcOrgObj.set("yzjorgid","");
            taxcOrgObj.set("sortcode", 0);
            taxcOrgObj.set("isctrlunit", 1);
            taxcOrgObj.set("startdate",Utils.getDate(0));
            taxcOrgObj.set("enddate",Utils.getEndDate());
            // Every row starts as a non-leaf summary node; updateOther switches rows that have no
            // children to leaf business units.
            taxcOrgObj.set("isleaf",Boolean.FALSE);
            taxcOrgObj.set("isbizunit",Boolean.FALSE);
            taxcOrgObj.set("isstatsum",Boolean.TRUE);
            taxcOrgObj.set("parent",parentid);
            taxcOrgObj.set("status", "C");
            taxcOrgObj.set("enable", "1");
            taxcOrgObj.set("sortcode", 0);
            // Each org is saved on its own, so one failing row is recorded with its id and name
            // and the loop continues.
            try{
                SaveServiceHelper.save(new DynamicObject[]{taxcOrgObj});
                message.append(ResManager.loadKDString("新增组织",
                                "OrgViewUpgradeService_4",
                                "taxc-tctb-mservice", new Object[0]))
                        .append(id)
                        .append(taxcOrgObj.get("fullname"))
                        .append(ResManager.loadKDString("插入成功",
                                "OrgViewUpgradeService_5",
                                "taxc-tctb-mservice", new Object[0]));
            }catch (Exception e){
                message.append(ResManager.loadKDString("新增组织",
                                "OrgViewUpgradeService_4",
                                "taxc-tctb-mservice", new Object[0]))
                        .append(id)
                        .append(taxcOrgObj.get("fullname"))
                        .append(ResManager.loadKDString("更新失败",
                                "OrgViewUpgradeService_6",
                                "taxc-tctb-mservice", new Object[0]))
                        .append(e.getMessage());
            }
        }
    }

    /**
     * 更新组织树原有数据
     *
     * @param parent
     */
    private void updateOther(long parent) {
        // Recursively fixes the subtree under the org id parent. It reads the parent's own row for
        // its fullname, longnumber and level, then rewrites each child. For example, parent "A",
        // "01", level 1 and child "B", "02" give "A_B", "01!02", level 2, sortcode 2000001. It
        // then recurses with the child's org id.
        String selectFields = "id,number,org,parent,yzjorgid,yzjparentorgid,longnumber,fullname,level,isleaf,isbizunit,isstatsum,modifier," +
                "modifytime,sortcode";
        QFilter viewFilter = new QFilter("view", "=", VIEWID);
        QFilter noIdFilter = new QFilter("parent", "=", parent);
        QFilter[] filters = new QFilter[]{viewFilter, noIdFilter};
        // The children are loaded as editable objects so they can be saved back; the parent row is
        // only read.
        DynamicObject[] orgCol = BusinessDataServiceHelper.load("bos_org_structure", selectFields, filters);

        String parentFields = "id,org,parent,yzjorgid,yzjparentorgid,longnumber,fullname,level,isleaf,isbizunit,isstatsum,modifier,modifytime,sortcode";
        QFilter parentFilter = new QFilter("org", "=", parent);
        QFilter[] parentfilters = new QFilter[]{viewFilter, parentFilter};
        DynamicObjectCollection parentidObj = QueryServiceHelper.query("bos_org_structure",
                parentFields, parentfilters);
        // Precondition: a row with org equal to parent must exist in the view. For the first call
        // this is the root node from saveRoot.
        DynamicObject parentObject = parentidObj.get(0);
        String parentFullName = parentObject.getString("fullname");
        String parentLongnumber = parentObject.getString("longnumber");
        int parentLevel = parentObject.getInt("level");

        if (Objects.nonNull(orgCol) && orgCol.length > 0) {
            for (DynamicObject currentObj : orgCol) {
                currentObj.getDataEntityType();
                // org is a reference field, so its id comes from the referenced object; that id is
                // the parent value of the next level down.
                Long org = currentObj.getDynamicObject("org").getLong("id");
                String currentName = currentObj.getString("fullname");
                String currentLongnumber = currentObj.getString("longnumber");
                currentObj.set("fullname", parentFullName + "_" + currentName);
                currentObj.set("longnumber", parentLongnumber + "!" + currentLongnumber);
                currentObj.set("level", parentLevel + 1);
                currentObj.set("sortcode", getOrgSortCode(parentLevel + 1));
                currentObj.set("modifytime", new Date());
                QFilter filter = new QFilter("parent", "=", org);
                QFilter[] qFilters = new QFilter[]{viewFilter, filter};
                // If no row in the view names this org as its parent, the node is a leaf.
                if (!QueryServiceHelper.exists("bos_org_structure", qFilters)) {
                    currentObj.set("isleaf", Boolean.TRUE);
                    currentObj.set("isstatsum", Boolean.FALSE);
                    currentObj.set("isbizunit", Boolean.TRUE);
                }
                // Saved before recursing, so the children's query of this row already sees the
                // prefixed fullname and longnumber and builds the full path.
                SaveServiceHelper.save(new DynamicObject[]{currentObj});
                updateOther(org);
            }
        }
    }

    private long getOrgSortCode(int level) {
        // Gives each level its own block of one million codes, for example level 3 gives 3000001.
        // The product is computed in int before being widened to long.
        return level * 1000000 + 1;
    }

    private void saveRoot() throws Exception {
        // Copies the root org's number and name from bos_org. If the root org is not found, get(0)
        // throws, and create records that as a failed root save.
        QFilter filter = new QFilter("id", "=", OrgUnitServiceHelper.getRootOrgId());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_org", "id,number,name", new QFilter[]{filter});
        DynamicObject orgStrucObj = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
        // The root node gets a freshly generated id, unlike the copied orgs, which reuse their
        // entity ids.
        long id = DBUtils.getLongId("bos_org_structure");
        orgStrucObj.set("id", id);
        orgStrucObj.set("masterid", id);
        orgStrucObj.set("view", VIEWID);
        //根组织
        orgStrucObj.set("org", 100000L);
        orgStrucObj.set("longnumber", dynamicObjects.get(0).getString("number"));
        orgStrucObj.set("fullname", dynamicObjects.get(0).getString("name"));
        orgStrucObj.set("yzjorgid", "");
        orgStrucObj.set("level", 1);
        orgStrucObj.set("sortcode", 0);
        orgStrucObj.set("isctrlunit", 1);
        orgStrucObj.set("isstatsum", true);
        orgStrucObj.set("isbizunit", false);
        orgStrucObj.set("startdate", Utils.getDate(0));
        orgStrucObj.set("enddate", Utils.getEndDate());
        orgStrucObj.set("status", "C");
        orgStrucObj.set("enable", "1");
        orgStrucObj.set("isleaf", false);
        SaveServiceHelper.save(new DynamicObject[]{orgStrucObj});
    }

    private static String getName(){
        // Localized display name stored on the view schema.
        return ResManager.loadKDString("税务管控视图默认方案",
                "OrgViewUpgradeService_7",
                "taxc-tctb-mservice", new Object[0]);
    }

}
