/*
 * Query and tree-building helpers for tax organizations. Several methods read the org group form
 * (FORM_ORG_GROUP) and its orgrow entries, filtered by status "2", a tax type and the validity
 * filter from getQFilter. They turn those rows into TreeNode lists, which buildOrgGroupDetailTree
 * and getAllPermNodes narrow to the orgs the user is permitted to see. A second path loads
 * bos_org_structure rows for an org view into a map keyed by org id. getOrgTreeMap turns that map
 * into parent-to-children lists, and createTreeNode and createChildNodes build a TreeNode
 * hierarchy from them, carrying level, fullname and longnumber data, with children sorted by
 * Chinese collation. The remaining methods restrict F7 org pickers and combo lists by permission,
 * taxpayer flag and tax org status. All members are static, and the static collator is the only
 * shared object besides constants.
 */
package kd.taxc.common.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.common.showpage.PageShowCommon;

/**
 * 组织执行特殊逻辑处理.
 */
public class OrgUtils {

    /**静态比较器*/
    private static Comparator<Object> CHINA_COMPARATOR = Collator.getInstance(Locale.CHINA);

    /** 单据过滤状态为已停用的单据*/
    private static final boolean DISABLED_FILTER = Boolean.TRUE;
    /** 税务组织表单标识*/
    public final static String FORM_ORG_GROUP = "tctb_org_group_latest";
    public final static String TCCIT_NSSB_POLICY = "tccit_seasonal_policy";
    /** 组织多级表单标识*/
    public final static String FORM_ORG = "tctb_org_entity";
    /** 组织分录标识*/
    public final static String FORM_ORG_GROUP_ENTRY = "orgrow";
    /** 字段生效日期*/
    private final static String FIELD_EFFECTDATE = "effectdate";
    /** 字段失效日期*/
    private final static String FIELD_INVALIDDATE = "invaliddate";
    /** 要求组织必须为纳税人的表单*/
    public static final Set<String> MUST_IS_TAXPAYER = new HashSet<>(Arrays.asList("tccit_seasonal_declare", "tccit_seasonal_declare2", "tccit_mainpage", "tccit_newmainpage",
            "tcvat_draft_page", "tcvat_draft_page_sjjt", "tcvat_declare_home", "tcvat_declare_edit", "tcret_pbt_declare_home", "tcct_draft_edit",
            "tcct_declare_new", "tcvat_apphome", "tccit_apphome", "tcret_apphome_new", "tcct_apphome", "tsate_declare_config",
            "tcret_yhs_acccrual", "tcret_fcs_accrual_draft", "tcret_hbs_accrual_draft", "tcret_ccs_accrual_draft", "itp_papers_edit",
            "itp_accrual_declare_than", "totf_ghjfsljs_declare", "tcnfep_dkdj_declare", "tcnfep_kjqysds_declare", "tcwat_declare_home",
            "totf_tyfsssr_declare", "totf_whsyjsf_declare", "tcret_wp_declare", "tcret_yj_declare", "tcret_qs_declare"));
    /**税务组织表单 */
    private static final String BASTAX_TAXORG = "bastax_taxorg";
    /**
     * 校验组织申报方式或汇总组织.
     * 
     * @param orgid 组织ID
     * @param startDate 所属期起
     * @param endDate 所属期止
     * @param declaration 申报方式或汇总组织
     * @return true存在当前组织的申报方式（或child）单据
     */
    public static Boolean checkOrgDeclaration(Long orgid, Date startDate, Date endDate, String declaration) {
        // 查询方案中添加的组织

        QFilter statusFilter = new QFilter("status", "=", "2");
        // Only checkOrgDeclaration adds this summary-type condition; getOrgDeclarePlan does not,
        // so it can return a plan that this check rejects.
        QFilter summaryorgtype = new QFilter("summaryorgtype", "=", "1");
        // Both this org filter and the declaration filter in q3 address orgrow entry fields, so a
        // plan is matched through its entry rows rather than its header.
        QFilter q1 = new QFilter("orgrow." + "orgid", "=", orgid);
        QFilter q2 = new QFilter("taxtype", "=", "zzs");
        QFilter q3 = new QFilter("orgrow." + "declaration", "=", declaration);
        // Together with q5, this requires the plan to cover the whole period. It must start on or
        // before startDate, and either have no invalid date or end on or after endDate. Example: a
        // plan effective Jan 1 with invalid date Mar 15 fails for a period ending Mar 31, but
        // passes for one ending Feb 28.
        QFilter q4 = new QFilter(FIELD_EFFECTDATE, "<=", startDate);
        QFilter q5 = new QFilter(FIELD_INVALIDDATE, "is null", null)
            .or(new QFilter(FIELD_INVALIDDATE, ">=", endDate));

        // exists gives true as soon as one plan row satisfies all seven filters, so duplicates or
        // overlapping plans do not change the result.
        return QueryServiceHelper.exists(FORM_ORG_GROUP, new QFilter[] {statusFilter, summaryorgtype, q1, q2, q3, q4, q5});
    }

    /**
     * 获取组织的申报方式等数据.
     * 
     * @param orgid 组织ID
     * @param startDate 所属期起
     * @param endDate 所属期止
     * @return 申报方式、 汇总组织、汇总方案数据
     */
    public static DynamicObject getOrgDeclarePlan(Long orgid, Date startDate, Date endDate) {
        // 查询方案中添加的组织

        QFilter statusFilter = new QFilter("status", "=", "2");
        // The period test is the same as in checkOrgDeclaration, but without the summary-type and
        // declaration conditions, so any effective plan holding the org qualifies.
        QFilter q1 = new QFilter("orgrow." + "orgid", "=", orgid);
        QFilter q2 = new QFilter("taxtype", "=", "zzs");
        QFilter q4 = new QFilter(FIELD_EFFECTDATE, "<=", startDate);
        QFilter q5 = new QFilter(FIELD_INVALIDDATE, "is null", null)
            .or(new QFilter(FIELD_INVALIDDATE, ">=", endDate));
        QFilter q6 = new QFilter("status", "=", "2");

        // loadSingle loads one plan together with the listed orgrow fields, which getfzybqyMessage
        // then walks. When nothing matches, the caller treats the null result as no plan.
        return BusinessDataServiceHelper.loadSingle(FORM_ORG_GROUP,
            "id, summaryorgtype, summaryway,orgrow.orgid,orgrow.orgname,orgrow.declaration",
            new QFilter[] {statusFilter, q1, q2, q4, q5, q6});
    }

    /**
     * 当前组织为被汇总组织时追加提示信息
     *
     * @param orgid 组织ID
     * @param skssqq 所属期起
     * @param skssqz 所属期止
     * @param message 提示信息
     * @return 提示信息
     */
    public static StringBuilder getfzybqyMessage(String orgid, String skssqq, String skssqz, StringBuilder message) {
        // orgid must be a numeric string, because Long.valueOf throws NumberFormatException
        // otherwise. skssqq and skssqz go through DateUtils.stringToDate before the plan lookup.
        DynamicObject orgDeclarePlan = OrgUtils.getOrgDeclarePlan(Long.valueOf(orgid), DateUtils.stringToDate(skssqq),
            DateUtils.stringToDate(skssqz));
        if (null == orgDeclarePlan) {

            // No plan covering the period leaves message untouched, so callers can always append
            // the result to their own prompt.
            return message;
        }
        DynamicObjectCollection orgrow = orgDeclarePlan.getDynamicObjectCollection("orgrow");
        String declareType = null;
        String hzOrgName = "";
        String currentOrgName = "";
        // A single pass over all rows of the plan does two things. The current org's row supplies
        // its declaration and name, and any row with declaration "2" supplies the summarizing
        // org's name. If several rows carry "2", the last one seen wins.
        for (DynamicObject object : orgrow) {
            if (orgid.equals(object.getDynamicObject("orgid").getString("id"))) {
                declareType = object.getString("declaration");
                currentOrgName = object.getString("orgname");
            }
            if ("2".equals(object.getString("declaration"))) {
                hzOrgName = object.getString("orgname");
            }
        }
        // Only the summarized declaration "3" appends a warning. Example: org A has row "3" and
        // org B has row "2", so the formatted text names A and then B, followed by CRLF. The same
        // StringBuilder is returned, so several calls can accumulate lines.
        if ("3".equals(declareType)) {
            message.append(String
                .format(
                    ResManager.loadKDString(
                        "请注意，【%1$s】税务组织为【%2$s】税务组织的被汇总组织，请确认是否继续?",
                        "OrgUtils_0", "taxc-tctb-common", new Object[0]),
                    currentOrgName, hzOrgName))
                .append("\r\n");
        }

        return message;

    }

    /**
     * <构建组织隼构树>.
     *
     * @param view the view
     * @param treeView the tree view
     * @param pageCache the page cache
     */
    public static void buildOrgGroupDetailTree(IFormView view, TreeView treeView, IPageCache pageCache, String type) {
        // 构建组织结构树
        OrgUtils.buildOrgGroupDetailTree(view, treeView, pageCache, Boolean.TRUE, type);
    }

    /**
     * <构建组织隼构树>.
     *
     * @param view the view
     * @param treeView the tree view
     * @param pageCache the page cache
     */
    public static void buildOrgGroupDetailTree(IFormView view, TreeView treeView, IPageCache pageCache,
            Boolean checkFirst, String type) {
        // 构建组织结构树
        List<TreeNode> nodeList = getOrgGroupAllNodeList(type);
        // Permissions are resolved from the given view, unlike getAllPermNodes, which resolves
        // them from an app and entity.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        // 判断是否有当前组织的全组织权限
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            List<TreeNode> nodeList2 = new ArrayList<>();
            // 过滤有权限的组织
            for (TreeNode node : nodeList) {
                // Node ids come from queryOrgMap keys and are parsed as long to match the
                // permission set. A non-numeric id would throw NumberFormatException.
                if (hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(node.getId()))) {
                    nodeList2.add(node);
                }
            }

            // These two notifications tell apart the case of no orgs at all from the case of orgs
            // existing with none permitted. In both cases the code still goes on to build the
            // tree, possibly with no nodes.
            if (nodeList.isEmpty()) {
                view.showErrorNotification(ResManager.loadKDString("请先在“基础资料>税务组织”中引入组织。",
                    "OrgUtils_1", "taxc-tctb-common", new Object[0]));
            }
            if (!nodeList.isEmpty() && nodeList2.isEmpty()) {
                view.showErrorNotification(ResManager.loadKDString("请先对组织授权", "OrgUtils_2",
                    "taxc-tctb-common", new Object[0]));
            }
            TreeUtils.build(treeView, nodeList2, pageCache, true);
        } else {
            TreeUtils.build(treeView, nodeList, pageCache, true);
        }
        // 树默认选中第一个节点
        if (checkFirst) {
            // The four-argument overload lets callers skip selecting the first node; the
            // three-argument overload always passes TRUE.
            TreeUtils.checkFirstNode(pageCache, treeView);
        }
    }

    /**
     * <构建组织隼构树>.
     *
     * @param view the view
     * @param treeView the treeView
     * @param pageCache the pageCache
     */
    public static void buildOrgTree(IFormView view, TreeView treeView, IPageCache pageCache) {
        // 构建组织结构树
        List<TreeNode> nodeList = getOrgNodeList();
        // An empty list only raises a notification; TreeUtils.build still runs, so the tree is
        // refreshed to empty.
        if (nodeList.isEmpty()) {
            view.showErrorNotification(ResManager.loadKDString("请先在“基础资料>税务组织”中引入组织。",
                    "OrgUtils_1", "taxc-tctb-common", new Object[0]));
        }
        TreeUtils.build(treeView, nodeList, pageCache, true);
    }

    /**
     * 获取组织基本数据层级节点数据.
     * 
     * @return 组织节点列表
     */
    public static List<TreeNode> getOrgNodeList() {
        // 构建组织结构树
        List<TreeNode> nodeList = new ArrayList<>();
        // 查询顶级组织以下的所有组织节点
        DynamicObjectCollection collection = TreeUtils.getOrgLists();
        // A null collection yields an empty list. Otherwise each org row becomes one node, with
        // status stored as the node type and parentid kept, so TreeUtils can nest the nodes.
        if (collection != null) {
            for (DynamicObject entry : collection) {
                String orgId = entry.getString("id");
                String orgName = entry.getString("name");
                String parentid = entry.getString("parentid");
                String status = entry.getString("status");
                TreeNode leftRoot = new TreeNode();
                leftRoot.setParentid(parentid);
                leftRoot.setId(orgId);
                leftRoot.setText(orgName);
                leftRoot.setType(status);
                Map<String, String> data = new HashMap<String, String>(8);
                // The number is lowercased before it is stored in the node data, so a row without
                // a number would throw NullPointerException here.
                data.put("number", entry.getString("number").toLowerCase());
                leftRoot.setData(data);
                nodeList.add(leftRoot);
            }
        }
        return nodeList;
    }

    /**
     * 获取组织权限节点数据.
     * 
     * @param appNumber 应用编码
     * @param entityId 实体标识
     * @param type 类型
     * @return 有权限的组织节点列表
     */
    public static List<TreeNode> getAllPermNodes(String appNumber, String entityId, String type) {
        // This does the same permission filtering as buildOrgGroupDetailTree, but returns the list
        // instead of rendering it and shows no notifications.
        List<TreeNode> nodeList = OrgUtils.getOrgGroupAllNodeList(type);
        // The two arguments are passed through to PermissionUtils together with the fixed
        // permission item string.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(appNumber, entityId, "47150e89000000ac");
        // 判断是否有当前组织的全组织权限
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            List<TreeNode> nodeList2 = new ArrayList<>();
            // 过滤有权限的组织
            for (TreeNode node : nodeList) {
                if (hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(node.getId()))) {
                    nodeList2.add(node);
                }
            }
            return nodeList2;
        }
        return nodeList;
    }

    /**
     * 组织申报方式.
     *
     * @return 组织节点列表
     */
    public static List<TreeNode> getOrgGroupAllNodeList(String type) {
        // 构建组织结构树
        List<TreeNode> nodeList = OrgUtils.getOrgGroupDetailNodeList(type);

        // The method starts from every org returned by queryOrgMap, so orgs that appear in no
        // current plan row stay in the result. The loop below can only remove entries, based on
        // each plan row's declaration type.
        Map<String, String> orgMap = queryOrgMap();
        for (TreeNode node : nodeList) {

            if (!"2".endsWith(node.getType())) {
                orgMap.remove(node.getId());
            }

        }
        // The result is flat: nodes carry only id and name with no parent id, and keep the
        // LinkedHashMap order from queryOrgMap.
        List<TreeNode> nodeList2 = new ArrayList<>(orgMap.size());
        for (Map.Entry<String, String> entry : orgMap.entrySet()) {
            TreeNode node = new TreeNode();
            node.setId(entry.getKey());
            node.setText(entry.getValue());
            nodeList2.add(node);
        }

        return nodeList2;
    }

    /**
     * 组织申报方式.
     *
     * @return 组织申报方式节点列表
     */
    public static List<TreeNode> getOrgGroupDetailNodeList(String type) {
        // 构建组织结构树
        List<TreeNode> nodeList = new ArrayList<>();
        // 查询当前日期的所有组织申报方式
        DynamicObjectCollection collection = queryOrgGroupDetailList(type);
        // Because queryOrgGroupDetailList selects entry fields, each row represents one orgrow
        // entry. The declaration code becomes the node type that getOrgGroupAllNodeList later
        // inspects.
        if (collection != null) {
            for (DynamicObject entry : collection) {
                String orgId = entry.getString("orgid");
                String orgName = entry.getString("orgname");
                String parentid = entry.getString("parentid");
                // 申报方式1独立申报2 汇总申报3 被汇总
                String declaration = entry.getString("declaration");
                TreeNode leftRoot = new TreeNode();
                leftRoot.setParentid(parentid);
                leftRoot.setId(orgId);
                leftRoot.setText(orgName);
                leftRoot.setType(declaration);
                nodeList.add(leftRoot);
            }
        }
        return nodeList;
    }

    /**
     * 根据当前日期，查询所有在有效期的组织隶属关系表.
     *
     * @return 组织隶属关系
     */
    public static DynamicObjectCollection queryOrgGroupDetailList(String type) {
        // The aliases turn entry fields into flat column names, which getOrgGroupDetailNodeList
        // reads directly.
        String fields =
            "id,status,number,name," + "orgrow.orgid as orgid,orgrow.orgcode as orgcode,orgrow.orgname as orgname,"
            + "orgrow.parentid as parentid,orgrow.declaration as declaration";
        // 过滤查询当前日期有效的组织申报对应，失效日期为空表示永远有效
        Date now = new Date();
        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter filteType = new QFilter("taxtype", "=", type);

        // Validity is checked against the current date through getQFilter, so the plan must be in
        // effect on the date that helper derives from now.
        QFilter[] filters = {statusFilter, filteType, getQFilter(now)};
        DynamicObjectCollection collection = QueryServiceHelper.query(FORM_ORG_GROUP, fields, filters);
        return collection;
    }

    /**
     * 查询当前有效的被汇总组织列表
     * 
     * @param type 税种
     * @return 组织id集合
     */
    public static DynamicObjectCollection queryOrgGroupDetailForCollected(String type) {
        // Only the org id column is selected, so the returned rows carry nothing but the ids of
        // summarized orgs ("3") in plans effective for the current date.
        String fields = "orgrow.orgid as orgid";
        Date now = new Date();
        // 基础资料启用
        QFilter statusFilter = new QFilter("status", "=", "2");
        // 税种
        QFilter typeFilter = new QFilter("taxtype", "=", type);
        // 被汇总组织
        QFilter declaration = new QFilter("orgrow.declaration", "=", "3");

        QFilter[] filters = {statusFilter, typeFilter, declaration, getQFilter(now)};
        DynamicObjectCollection collection = QueryServiceHelper.query(FORM_ORG_GROUP, fields, filters);
        return collection;
    }

    /***
     * 根据归集组织和方案查询归集信息
     * 
     * @param type 税种
     * @param orgid 组织id
     * @param enddate 所属方案结束时间
     * @return collection对象(orgid组织id declaration申报方式)
     */
    public static DynamicObjectCollection queryOrgGroupDetailForCollectedOrg(String type, String orgid, String enddate) {
        String fields = "orgrow.orgid as orgid, orgrow.declaration as declaration";
        // 基础资料启用
        QFilter statusFilter = new QFilter("status", "=", "2");
        // 税种
        QFilter typeFilter = new QFilter("taxtype", "=", type);
        // 归集组织
        QFilter collectorg = new QFilter("orgrow.collectorg", "=", orgid);

        // The enddate string is converted by DateUtils.stringToDate and then passed through
        // getQFilter for the validity check.
        QFilter[] filters = {statusFilter, typeFilter, collectorg, getQFilter(DateUtils.stringToDate(enddate))};
        // Sorting by declaration ascending puts lower declaration codes first in the returned
        // collection.
        DynamicObjectCollection collection = QueryServiceHelper.query(FORM_ORG_GROUP, fields, filters,
            "orgrow.declaration asc");
        return collection;
    }

    /**
     * 查询归集方案的归集组织
     *
     * @param orgid 组织id
     * @return orgid 归集组织id
     */
    public static String queryOrgGroupDetailForAggregator(String type, String shareid, String orgid, Date startdate, Date enddate) {
        QFilter statusFilter = new QFilter("status", "=", "2");// 基础资料启用
        QFilter typeFilter = new QFilter("taxtype", "=", type);// 税种
        QFilter declaration = new QFilter("orgrow.declaration", "=", "3");// 被汇总组织
        QFilter shareFilter = new QFilter("orgrow.shareid", "=", shareid);// 归集方案
        // orgid must be numeric, because Long.parseLong throws NumberFormatException on other
        // text.
        QFilter ziorgidFilter = new QFilter("orgrow.orgid", "=", Long.parseLong(orgid));// 子组织

        // Validity is tested at enddate through getQFilter.
        QFilter[] filters = {statusFilter, typeFilter, declaration, shareFilter, ziorgidFilter, getQFilter(enddate)};
        DynamicObjectCollection object =
            QueryServiceHelper.query(FORM_ORG_GROUP, "orgrow.collectorg as collectorg", filters, "orgrow.orgid");
        // When several rows match, the first row in orgrow.orgid order supplies the collecting
        // org. The method returns null when no row matches, rather than an empty string.
        if (null != object && object.size() > 0) {
            return object.get(0).getString("collectorg");
        }
        return null;
    }

    /**
     * 查询所有组织，返回对应关系
     * 
     * @return key=id,value=name
     */
    public static Map<String, String> queryOrgMap() {
        // Only orgs matching status "1" through TreeUtils are included. The LinkedHashMap keeps
        // query order, and a repeated id keeps its first position but takes the last name.
        DynamicObjectCollection coll = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("status", "1"));
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (DynamicObject obj : coll) {
            map.put(obj.getString("id"), obj.getString("name"));
        }
        return map;
    }

    /**
     * 根据ID返回组织名称.
     *
     * @param orgid the orgid
     * @return the string
     */
    public static String getOrgNameById(String orgid) {
        // This returns an empty string, not null, when the id matches no org, so callers can
        // concatenate the result without a null check.
        DynamicObjectCollection dispatchorder = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgid));
        if (dispatchorder != null && dispatchorder.size() > 0) {
            return dispatchorder.get(0).getString("name");
        }
        return "";
    }

    /**
     * 根据ID返回税务组织状态.
     *
     * @param orgid the orgid
     * @return the string
     */
    public static String getOrgStatusById(String orgid) {
        // The lookup uses the org field of the tax org form, not its own id. Only the first row's
        // status is returned, and an empty string is returned when none exists.
        DynamicObjectCollection org = QueryServiceHelper.query(BASTAX_TAXORG, "status",
            new QFilter[] {new QFilter("org", "=", Long.parseLong(orgid))});
        if (org != null && org.size() > 0) {
            return org.get(0).getString("status");
        }
        return "";
    }

    /**
     * 查询默认组织架构方案id，没有时返回0
     * 
     * @return 组织架构方案id
     */
    public static Long getDefaultViewSchemaInfoId() {
        // This falls back to 0L when no default schema row exists, which makes
        // getDefaultTaxOrgStructureViewQfilter match view id "0".
        DynamicObjectCollection coll = QueryServiceHelper.query("bos_org_viewschema", "id", getDefaultViewSchemaQFilter());
        return EmptyCheckUtils.isEmpty(coll) ? 0L : coll.get(0).getLong("id");
    }

    /**
     * 获取默认组织架构方案qfilter
     * 
     * @return 过滤条件
     */
    public static QFilter[] getDefaultViewSchemaQFilter() {
        QFilter f = new QFilter("isdefault", "=", "1");
        QFilter qf = new QFilter("treetype", "=", "40");
        return new QFilter[] {f, qf};
    }

    /**
     * 根据组织架构方案id查询启用的组织
     *
     * @param orgViewSchemaId 组织架构方案id
     * @return key=组织id value={id name number parentid isleaf longnumber}
     */
    public static Map<String, Map<String, String>> getAllOrgByViewId(Long orgViewSchemaId) {
        // The cast selects the QFilter overload, which passes null so that no extra condition is
        // added.
        return getAllOrgByViewId(orgViewSchemaId, (QFilter) null);
    }

    /**
     * 根据组织架构方案id及附加条件查询启用的组织
     *
     * @param orgViewSchemaId 组织架构方案id
     * @param qFilter 附加过滤条件
     * @return key=组织id value={id name number parentid isleaf longnumber}
     */
    public static Map<String, Map<String, String>> getAllOrgByViewId(Long orgViewSchemaId, QFilter qFilter) {
        // The view filter is extended in place with the optional caller filter and then with the
        // enabled-org condition. All three must hold for a structure row to be read.
        QFilter orgViewIdFilter = new QFilter("view", "=", orgViewSchemaId);

        if (qFilter != null) {
            orgViewIdFilter.and(qFilter);
        }
        orgViewIdFilter.and(new QFilter("org.enable", "=", "1"));
        Map<String, Map<String, String>> orgTreeMap = new HashMap<String, Map<String, String>>();
        String key = "kd.tmc.fbd.formplugin.companysys.CompanySysViewEdit.getAllOrgByViewId()";

        // try-with-resources closes the DataSet even if reading a row throws. Rows arrive in
        // longnumber order.
        try (DataSet data = QueryServiceHelper.queryDataSet(key, "bos_org_structure",
            "id,org.id,org.name,org.number,parent.id,isleaf,longnumber", orgViewIdFilter.toArray(), "longnumber");) {
            while (data.hasNext()) {
                Map<String, String> mtree = new HashMap<String, String>();
                Row row = data.next();
                // The map is keyed by the org id, not the structure row id. If the same org
                // appears twice in the view, the later row overwrites the earlier one.
                String id = String.valueOf(row.getLong("org.id"));
                mtree.put("id", id);
                mtree.put("name", row.getString("org.name"));
                mtree.put("number", row.getString("org.number"));
                // createTreeNode treats a parentid of "0" as a root, and buildOrgTree uses this
                // value to find the parent entry.
                mtree.put("parentid", String.valueOf(row.getLong("parent.id")));
                // isleaf is stored as "1" or "0" so that every value in the map stays a String.
                mtree.put("isleaf", row.getBoolean("isleaf") ? "1" : "0");
                mtree.put("longnumber", row.getString("longnumber"));
                orgTreeMap.put(id, mtree);
            }
        }
        return orgTreeMap;

    }

    /**
     * 根据组织架构方案id查询启用组织的组织资料
     *
     * @param orgViewSchemaId 组织架构方案id
     * @param qFilter 附加过滤条件
     * @return key=组织id value=组织资料
     */
    public static Map<String, DynamicObject> getAllOrgByView(Long orgViewSchemaId, QFilter qFilter) {
        QFilter orgViewIdFilter = new QFilter("view", "=", orgViewSchemaId);
        if (qFilter != null) {
            orgViewIdFilter.and(qFilter);
        }
        orgViewIdFilter.and(new QFilter("org.enable", "=", "1"));
        Map<String, DynamicObject> orgTreeMap = new HashMap<>();
        // This first load only collects the org ids in the view; the detailed org fields come from
        // the second load on bos_org.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_org_structure", "id,org",
                new QFilter[]{orgViewIdFilter}, "longnumber");

        List<Long> ids = new ArrayList<>();
        if (Objects.nonNull(dynamicObjects) && dynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                // org.id is read from the loaded structure object's org reference.
                ids.add(dynamicObject.getLong("org.id"));
            }
        }

        QFilter orgIdFilter = new QFilter("id", "in", ids);
        DynamicObject[] ordDynamicObjects = BusinessDataServiceHelper.load("bos_org", "id,uniformsocialcreditcode," +
                        "orgpattern,registeredcapital,establishmentdate,frepresentative",
                new QFilter[]{orgIdFilter});
        if (Objects.nonNull(ordDynamicObjects) && ordDynamicObjects.length > 0) {
            for (DynamicObject dynamicObject : ordDynamicObjects) {
                String orgId = dynamicObject.getString("id");
                // Keys are the bos_org id text. Because orgTreeMap is a HashMap, the longnumber
                // order of the first load is not kept.
                orgTreeMap.put(orgId, dynamicObject);
            }
        }
        return orgTreeMap;
    }

    /**
     * 组织结构树
     *
     * @param orgMap 所有组织信息
     * @return key=组织id value=子组织{id name number parentid isleaf longnumber}列表
     */
    public static Map<String, List<Map<String, String>>> getOrgTreeMap(Map<String, Map<String, String>> orgMap) {
        // Every org in orgMap gets an entry, possibly an empty list, and is appended to its
        // parent's list when that parent is also in orgMap.
        Map<String, List<Map<String, String>>> orgTreeMap = new HashMap<String, List<Map<String, String>>>();
        for (Map.Entry<String, Map<String, String>> orgId : orgMap.entrySet()) {
            buildOrgTree(orgId.getValue(), orgMap, orgTreeMap);
        }
        return orgTreeMap;
    }

    /**
     * 组织结构树
     *
     * @param org 待添加的组织
     * @param orgMap 所有组织架构方案信息
     * @param orgTreeMap 组织id与子组织列表的对应关系
     */
    public static void buildOrgTree(Map<String, String> org, Map<String, Map<String, String>> orgMap,
        Map<String, List<Map<String, String>>> orgTreeMap) {
        // A missing id or the id "0" is skipped, so such an entry never gets a child list or a
        // parent.
        String orgid = org.get("id");
        if (orgid == null) {
            return;
        } else if (orgid.equalsIgnoreCase("0")) {
            return;
        }
        String parentid = org.get("parentid");
        // A parentid that is not a key of orgMap, such as "0" for a root, means the org keeps its
        // own empty list but is attached to no parent.
        Map<String, String> parentOrg = orgMap.get(parentid);
        // 初始化子节点，避免空指针
        if (orgTreeMap.get(orgid) == null) {
            // The list is registered before any recursion. This stops the parent walk from
            // looping: with A and B naming each other as parent, A is registered, the call
            // recurses into B, which finds A already present, and both calls end after adding each
            // org to the other's list.
            orgTreeMap.put(orgid, new ArrayList<Map<String, String>>());
        }
        if (parentOrg == null) {
            return;
        } else {// 如果没有遍历父节点就遍历父节点
            // Recursing into an unvisited parent first makes sure the parent's list exists, and in
            // turn attaches that parent to its own parent.
            if (orgTreeMap.get(parentid) == null) {
                buildOrgTree(parentOrg, orgMap, orgTreeMap);
            }
            List<Map<String, String>> parentList = orgTreeMap.get(parentid);
            if (parentList == null) {
                return;
            } else {
                // 不添加重复的组织
                if (!parentList.contains(org)) {
                    parentList.add(org);
                }
            }
        }
    }

    /**
     * 组装根节点树
     *
     * @param orgTreeMap 所有组织信息
     * @return TreeNode
     */
    public static TreeNode createTreeNode(Map<String, Map<String, String>> orgTreeMap) {
        // 根节点
        Map<String, Map<String, String>> rootIdMap = orgTreeMap.entrySet().stream()
            .filter(v -> "0".equals(v.getValue().get("parentid")))
            .collect(Collectors.toMap(e -> e.getKey(), v -> v.getValue()));

        // The argument is the id-to-org map from getAllOrgByViewId. Roots are orgs whose parentid
        // is "0", and since the collected map is unordered, with several roots which one is picked
        // is not defined.
        Set<String> rootIdSet = rootIdMap.keySet();
        if (!rootIdSet.isEmpty()) {
            // 根节点
            String rootId = rootIdSet.toArray(new String[0])[0];
            String rootName = orgTreeMap.get(rootId).get("name");
            TreeNode root = new TreeNode();
            root.setParentid("");
            root.setId(rootId);
            root.setText(rootName);
            // The root is opened, gets level "1", isleaf "0" and its own name as fullname;
            // buildTreeNode reads these keys for the children.
            root.setIsOpened(true);
            root.setLongNumber(orgTreeMap.get(rootId).get("longnumber"));

            HashMap<String, String> dataMap = new HashMap<String, String>();
            dataMap.put("isleaf", "0");
            dataMap.put("level", "1");
            dataMap.put("fullname", rootName);

            root.setData(dataMap);
            return root;
        }
        // This returns null when no org has parentid "0", so callers must check before calling
        // createChildNodes.
        return null;
    }

    /**
     * 绑定树父子层级关系
     *
     * @param orgTreeMap 组织id与子组织列表的对应关系
     * @param rootId 根节点id
     * @param root 根节点
     * @return TreeNode
     */
    public static TreeNode createChildNodes(Map<String, List<Map<String, String>>> orgTreeMap, String rootId,
        TreeNode root) {
        // Any missing or empty input yields null. Otherwise the given root is filled in place and
        // returned.
        if (orgTreeMap == null || rootId == null || orgTreeMap.size() == 0 || root == null) {
            return null;
        }

        buildTreeNode(orgTreeMap, rootId, root);

        return root;
    }

    /**
     * 绑定树父子层级关系
     *
     * @param orgTreeMap 组织id与子组织列表的对应关系
     * @param rootId 当前节点id
     * @param treeNode 当前节点
     */
    public static void buildTreeNode(Map<String, List<Map<String, String>>> orgTreeMap, String rootId,
        TreeNode treeNode) {

        // The child lists come from getOrgTreeMap. A missing or empty list marks the current node
        // as a leaf in its existing data map.
        List<Map<String, String>> childList = orgTreeMap.get(rootId);
        // The node data must be a HashMap holding "level" and "fullname", as createTreeNode and
        // this method create it; other data would make the cast or the parseInt below fail.
        HashMap<String, String> dataMap = (HashMap)treeNode.getData();

        if (childList == null || childList.size() == 0) {
            dataMap.put("isleaf", "1");

            return;
        }

        // 从父节点中获取其他信息
        String parentLongNumber = treeNode.getLongNumber();
        int parentLevel = Integer.parseInt(dataMap.get("level"));
        String parentName = dataMap.get("fullname");

        // 绑定子节点
        for (Map<String, String> org : childList) {
            TreeNode childrenTree = new TreeNode();
            String orgid = org.get("id");
            // Children with id "0" or with no name are skipped together with their whole subtree,
            // because the recursion below is never reached for them.
            if ("0".equals(orgid)) {
                continue;
            }
            if (StringUtils.isEmpty(org.get("name"))) {
                continue;
            }

            childrenTree.setParentid(org.get("parentid"));
            childrenTree.setId(orgid);
            childrenTree.setText(org.get("name"));
            childrenTree.setIsOpened(false);
            // longnumber is rebuilt from the parent's value instead of taken from the org data.
            // Example: root "R" with child "C" gets "R!C", and C's child "D" gets "R!C!D".
            childrenTree.setLongNumber(parentLongNumber + "!" + orgid);

            HashMap<String, String> childDataMap = new HashMap<String, String>();
            childDataMap.put("isleaf", "0");
            // Level and fullname extend the parent's values. Example: under root "HQ" at level 1,
            // child "East" gets level "2" and fullname "HQ_East".
            childDataMap.put("level", String.valueOf(parentLevel + 1));
            childDataMap.put("fullname", parentName + "_" + org.get("name"));

            childrenTree.setData(childDataMap);
            treeNode.addChild(childrenTree);
            // Recursion is depth-first, so each child's subtree is complete before the next
            // sibling is created.
            buildTreeNode(orgTreeMap, orgid, childrenTree);
        }

        // Sorting happens after all children and their subtrees are attached, and orders siblings
        // by their display text.
        sortTreeNode(treeNode.getChildren());

    }

    /**
     * This sorts the list in place with the Chinese-locale collator; a null or empty list is left
     * alone.
     */
    public static void sortTreeNode(List<TreeNode> nodes) {
        if (nodes != null && !nodes.isEmpty()) {
            Collections.sort(nodes, (node1, node2) -> {
                return CHINA_COMPARATOR.compare(node1.getText(), node2.getText());
            });
        }
    }

    public static TreeNode getTreeNodeById(String nodeId, TreeNode unitTreeNode) {
        // The node's level is looked up first and then passed to getTreeNode to locate the node
        // under unitTreeNode.
        int j = unitTreeNode.getNodeLevel(nodeId, 0);
        return unitTreeNode.getTreeNode(nodeId, j);
    }

    /**
     * This builds leaf nodes one level below parentTreeNode from maps with "id" and "text" keys.
     * It returns them without adding them to the parent, and skips any entry whose id equals the
     * parent's own id.
     */
    public static List<TreeNode> buildTreeNodeByList(TreeNode parentTreeNode, List<Map<String, Object>> leftNodes) {
        List<TreeNode> treeNodes = new ArrayList<TreeNode>(leftNodes.size());
        HashMap<String, String> parentData = (HashMap)parentTreeNode.getData();
        for (Map<String, Object> treeNode : leftNodes) {
            // 去除本身
            if (parentTreeNode.getId().equals(treeNode.get("id"))) {
                continue;
            }
            TreeNode childrenTree = new TreeNode();
            childrenTree.setParentid(parentTreeNode.getId());
            childrenTree.setId((String)treeNode.get("id"));
            childrenTree.setText((String)treeNode.get("text"));
            childrenTree.setIsOpened(false);
            childrenTree.setLongNumber(parentTreeNode.getLongNumber() + "!" + treeNode.get("id"));

            HashMap<String, String> childDataMap = new HashMap<String, String>();
            childDataMap.put("isleaf", "1");
            // The parent data must hold a numeric "level". Example: a parent at level "2" gives
            // children level "3" and fullnames of the form parentText_childText.
            int level = Integer.parseInt(parentData.get("level")) + 1;
            childDataMap.put("level", String.valueOf(level));
            childDataMap.put("fullname", parentTreeNode.getText() + "_" + treeNode.get("text"));

            childrenTree.setData(childDataMap);
            treeNodes.add(childrenTree);
        }
        return treeNodes;

    }

    /**
     * 获取本地默认组织架构方案id
     * 
     * @return 组织架构方案id
     */
    public static Long getLocalDefaultViewId() {
        // The id is a fixed value and is not read from bos_org_viewschema, unlike
        // getDefaultViewSchemaInfoId.
        return 40L;
    }

    /**
     * Both date bounds compare against the date DateUtils.getLastDateOfMonth1 derives from
     * enddate. A row matches when effectdate is on or before that date and invaliddate is on or
     * after it or empty. Example: with a derived date of Mar 31, a plan from Mar 10 to Apr 30
     * matches, but one ending Mar 20 does not.
     */
    public static QFilter getQFilter(Date enddate) {
        QFilter q = new QFilter(FIELD_EFFECTDATE, "<=", DateUtils.getLastDateOfMonth1(enddate))
            .and(FIELD_INVALIDDATE, ">=", DateUtils.getLastDateOfMonth1(enddate));
        // The or branch lets rows with no invalid date count as open-ended, provided they started
        // by the derived date.
        q = q.or(new QFilter(FIELD_EFFECTDATE, "<=", DateUtils.getLastDateOfMonth1(enddate))
            .and(QFilter.isNull(FIELD_INVALIDDATE)));
        return q;
    }

    /**
     * 根据组织架构方案pkid 查询orgid
     *
     * @return orgIds
     **/
    public static final List<String> getOrgIdByStructurePkids(List<String> structureIds) {
        // Each structure id must parse as a long. The result lists the referenced org ids as text,
        // or an empty list when nothing matches.
        DynamicObjectCollection dys = QueryServiceHelper.query("bos_org_structure", "org",
            new QFilter[] {new QFilter("id", "in", structureIds.stream().map(v -> Long.parseLong(v)).collect(Collectors.toList()))});
        return EmptyCheckUtils.isEmpty(dys) ? new ArrayList<>()
            : dys.stream().map(v -> v.getString("org")).collect(Collectors.toList());
    }

    /**
     * 根据orgId 查询默认组织架构视图的pkid
     *
     * @return pkids
     **/
    public static final List<String> getStructurePkidsByOrgId(List<String> orgIds) {
        // Matches are limited to the default tax org view, and distinct drops repeated structure
        // ids.
        DynamicObjectCollection dys = QueryServiceHelper.query("bos_org_structure", "id",
            new QFilter[] {new QFilter("org.id", "in", orgIds.stream().map(v -> Long.parseLong(v)).collect(Collectors.toList())),
                getDefaultTaxOrgStructureViewQfilter()});
        return EmptyCheckUtils.isEmpty(dys) ? new ArrayList<>()
            : dys.stream().map(v -> v.getString("id")).distinct().collect(Collectors.toList());
    }

    /**
     * 从传入的组织集合中剔除税务组织为指定状态的组织
     * 
     * @param idList 组织id集合
     * @param status 状态（2按1处理，3按0处理）
     * @return 剔除后的组织id集合
     */
    public static List<Long> mergeOrgIds(List<Long> idList, String status) {
        // Status "2" is queried as "1" and "3" as "0"; any other value is used as given. Example:
        // mergeOrgIds(ids, "3") removes the ids whose tax org has status "0".
        if (StringUtils.equals(status, "2")) {
            status = "1";
        }
        if (StringUtils.equals(status, "3")) {
            status = "0";
        }
        QFilter statusFilter = new QFilter("status", "=", status);
        QFilter orgFilter = new QFilter("org.id", "in", idList);
        DynamicObjectCollection collection =
            QueryServiceHelper.query(BASTAX_TAXORG, "id,org.id as orgid", new QFilter[] {statusFilter, orgFilter});
        List<Long> disabledOrgList = collection.stream().map(o -> o.getLong("orgid")).collect(Collectors.toList());
        // This builds a new list in the order of idList and leaves idList unchanged; idList must
        // not be null.
        List<Long> mergeOrgIds = idList.stream().filter(v -> !disabledOrgList.contains(v)).collect(Collectors.toList());
        return mergeOrgIds;
    }

    /**
     * 根据status查询税务组织
     *
     * @param status 状态
     * @return 组织id集合
     */
    public static List<Long> queryTaxOrgListByStatus(String status) {
        QFilter statusFilter = new QFilter("status", "=", status);
        // All tax orgs with the given status are returned, with no permission or view restriction.
        DynamicObjectCollection collection = QueryServiceHelper.query(BASTAX_TAXORG, "org.id as orgid", new QFilter[] {statusFilter});
        List<Long> orgList = collection.stream().map(o -> o.getLong("orgid")).collect(Collectors.toList());
        return orgList;
    }

    /**
     * 组织F7选择前按条件添加过滤
     *
     * @param event F7事件
     * @param view 当前视图
     * @param excludeFormArray 特殊处理的表单标识
     * @param permissionEntiyId 授权点对应的实体
     * @param permissionConstant 授权点
     */
    public static void addFilterByConditionBeforeF7Select(Object event, IFormView view, String[] excludeFormArray,
        String permissionEntiyId, String permissionConstant) {
        // The two event types are handled in separate if blocks checked with isAssignableFrom, so
        // subclasses match too.
        if (BeforeF7SelectEvent.class.isAssignableFrom(event.getClass())) {
            BeforeF7SelectEvent beforeF7SelectEvent = (BeforeF7SelectEvent)event;
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // Both custom parameters are set to the same fixed value before the list opens.
            formShowParameter.setCustomParam("orgViewSchemeNumber", "40");
            formShowParameter.getCustomParams().put("orgFuncId", "40");
            List<Long> orgList = new ArrayList<>();
            // 要求纳税人的表单，非纳税人组织不可选择
            if (MUST_IS_TAXPAYER.contains(PageShowCommon.getMetadataNumberByView(view))) {
                // 非纳税人
                List<Long> notTaxPayerOrgList = filterByIsTaxpayer(Boolean.FALSE);
                // For forms listed in MUST_IS_TAXPAYER, the ids of non-taxpayer tax orgs are
                // collected so the "not in" filter below hides them.
                orgList.addAll(notTaxPayerOrgList);
                orgList = orgList.stream().distinct().collect(Collectors.toList());
            }
            QFilter idsFilter = new QFilter("id", "not in", orgList);
            // 可选范围只能是税务主数据中的组织
            TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainOrgIds();
            // The list is limited to ids from the tax main data service, and the non-taxpayer
            // exclusion is then added on top of it.
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", listTaxResult.getData()));
            formShowParameter.getListFilterParameter().getQFilters().add(idsFilter);
        }

        // 视图
        if (BeforeFilterF7SelectEvent.class.isAssignableFrom(event.getClass())) {
            BeforeFilterF7SelectEvent beforeFilterF7SelectEvent = (BeforeFilterF7SelectEvent)event;
            // 筛选条件
            List<Long> orgList = new ArrayList<>();
            boolean allOrgPerm = false;
            // Permission data is only consulted for report views. Other views leave allOrgPerm
            // false and orgList empty.
            if (ReportView.class.isAssignableFrom(view.getClass())) {
                // 拥有权限的组织
                HasPermOrgResult permOrgResult = PermissionUtils.getAllPermOrgs(view);
                allOrgPerm = EmptyCheckUtils.isNotEmpty(permOrgResult) && permOrgResult.hasAllOrgPerm();
                if (EmptyCheckUtils.isNotEmpty(permOrgResult) && !permOrgResult.hasAllOrgPerm()
                    && EmptyCheckUtils.isNotEmpty(permOrgResult.getHasPermOrgs())) {
                    // For a restricted user, the permitted orgs become the allow-list that the
                    // "in" filter below applies.
                    orgList = permOrgResult.getHasPermOrgs();
                }
            }
            // 特殊处理必传报表
            if (EmptyCheckUtils.isNotEmpty(excludeFormArray) && Arrays.stream(excludeFormArray)
                .anyMatch(v -> v.equals(PageShowCommon.getMetadataNumberByView(view)))) {
                // For the forms in excludeFormArray, a restricted report view keeps its permitted
                // orgs minus those whose tax org has status "0". Any other view instead collects
                // the status "0" orgs, to be excluded with "not in".
                if (ReportView.class.isAssignableFrom(view.getClass()) && !allOrgPerm) {
                    orgList = mergeOrgIds(orgList, "3");
                } else {
                    orgList = OrgUtils.queryTaxOrgListByStatus("0");
                }
            } else {
                // 仅启用状态
                QFilter statusFilter = new QFilter("enable", "=", "1");
                beforeFilterF7SelectEvent.getCustomQFilters().add(statusFilter);
            }
            // Restricted report views get an "in" filter on orgList, and every other view gets
            // "not in". Example: an ordinary form outside excludeFormArray reaches here with an
            // empty orgList, so only the enabled filter narrows it.
            if (ReportView.class.isAssignableFrom(view.getClass()) && !allOrgPerm) {
                QFilter idsFilter = new QFilter("id", "in", orgList);
                beforeFilterF7SelectEvent.getCustomQFilters().add(idsFilter);
            } else {
                QFilter idsFilter = new QFilter("id", "not in", orgList);
                beforeFilterF7SelectEvent.getCustomQFilters().add(idsFilter);
            }
        }

    }

    /**
     * 按是否纳税人查询税务组织对应的组织id
     * 
     * @param istaxpayer 是否是纳税人
     * @return 组织id集合
     */
    private static List<Long> filterByIsTaxpayer(Boolean istaxpayer) {
        // The flag is matched against istaxpayer. An empty or null result gives an empty list
        // instead of a stream over nothing.
        DynamicObjectCollection taxOrgs = QueryServiceHelper.query(BASTAX_TAXORG, "org.id as id",
            new QFilter[] {new QFilter("istaxpayer", "=", istaxpayer)});
        return CollectionUtils.isEmpty(taxOrgs) ? new ArrayList<>()
            : taxOrgs.parallelStream().map(s -> s.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 剔除非纳税人组织
     *
     * @param orgList 组织id集合
     * @return 剔除后的组织id集合
     */
    private static List<Long> excludeByTaxPayer(List<Long> orgList) {
        // removeIf changes the passed list itself, so it must be mutable, and the caller sees the
        // removal.
        List<Long> orgIds = filterByIsTaxpayer(Boolean.FALSE);
        orgList.removeIf(s -> orgIds.contains(s));
        return orgList;
    }

    /**
     * 组织管理授权范围，获取税务组织支持的字段
     * 
     * @param view 当前报表
     * @param excludeFormArray 特殊处理的表单标识
     * @param permissionEntiyId 授权点对应的实体
     * @param permissionConstant 授权点
     */
    public static List<Map<String, String>> queryOrgListForInitOrgComboItems(IFormView view, String[] excludeFormArray,
        String permissionEntiyId, String permissionConstant) {
        List<Map<String, String>> orgItems = new ArrayList<>();
        HasPermOrgResult hasPermOrgResult;
        // 优化点，增加此报表，有无组织权限
        if (StringUtils.isBlank(permissionEntiyId)) {
            hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        } else {
            hasPermOrgResult = PermissionUtils.getAllPermOrgs(view, permissionEntiyId, permissionConstant);
        }
        DynamicObjectCollection collection;
        // Restricted users get only their permitted orgs, loaded by id. Users with all-org
        // permission, or with a null permission result, get every org from TreeUtils.getOrgLists.
        if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> orgList = hasPermOrgResult.getHasPermOrgs();

            Map<String, List<Object>> convertParam = new HashMap<String, List<Object>>(2);

            // 特殊处理必传报表
            if (EmptyCheckUtils.isNotEmpty(excludeFormArray) && Arrays.stream(excludeFormArray)
                .anyMatch(v -> v.equals(PageShowCommon.getMetadataNumberByView(view)))) {
                // For forms in excludeFormArray, orgs whose tax org has status "0" are removed
                // from the permitted list before the query.
                orgList = mergeOrgIds(orgList, "3");
            }
            // convertParam fills the map with an id-in-list condition, which
            // queryOrgListByCondition then applies.
            TreeUtils.convertParam("id", orgList, convertParam);
            collection = TreeUtils.queryOrgListByCondition(convertParam);
        } else {

            collection = TreeUtils.getOrgLists();
        }
        if (!CollectionUtils.isEmpty(collection)) {
            // Each row becomes a map with six text keys; getComboItems later reads its name and
            // id.
            collection.stream().forEach(v -> {
                Map<String, String> item = new HashMap<String, String>(16);
                item.put("id", v.getString("id"));
                item.put("number", v.getString("number"));
                item.put("name", v.getString("name"));
                item.put("parentid", v.getString("parentid"));
                item.put("status", v.getString("status"));
                item.put("longnumber", v.getString("longnumber"));
                orgItems.add(item);
            });
        }
        return orgItems;
    }

    public static List<ComboItem> getComboItems(List<Map<String, String>> orgList) {
        // The current org id from RequestContext is compared as text against each item's id value.
        String orgID = String.valueOf(RequestContext.get().getOrgId());
        int index = -1;
        int orgIndex = -1;

        List<ComboItem> combos = new ArrayList<ComboItem>(orgList.size());

        for (Map<String, String> map : orgList) {
            index++;

            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(map.get("name")));
            item.setValue(map.get("id"));
            combos.add(item);

            // If the current org appears more than once, the last matching index is kept.
            if (orgID.equals(item.getValue())) {
                orgIndex = index;
            }
        }

        // 当前组织排到第一位
        if (orgIndex > 0) {
            Collections.swap(combos, 0, orgIndex);
        }
        return combos;
    }

    /**
     * 获取默认税务组织架构视图qfilter
     *
     * @return 过滤条件
     */
    public static QFilter getDefaultTaxOrgStructureViewQfilter() {
        // The view id is the default schema id as text, which is "0" when none exists, combined
        // with the view number condition.
        return new QFilter("view.id", "=", String.valueOf(getDefaultViewSchemaInfoId()))
            .and("view.number", "=", "40");
    }

    /**
     * 查询启用且为纳税人的税务组织
     *
     * @param selectFields 查询字段
     * @param filter 拓展查询条件
     * @return 税务组织
     */
    public static DynamicObjectCollection queryEnableOrgs(String selectFields, QFilter filter) {
        // Tax orgs must have status "1" and be taxpayers. The optional filter is only added to
        // these two conditions, so it can narrow the result but never widen it.
        QFilter filters = new QFilter("status", "=", "1");
        filters.and(new QFilter("istaxpayer", "=", Boolean.TRUE));
        if (filter != null) {
            filters.and(filter);
        }
        DynamicObjectCollection taxOrgs = QueryServiceHelper.query(BASTAX_TAXORG, selectFields, new QFilter[] {filters});
        return taxOrgs;
    }

}
