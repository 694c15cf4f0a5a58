/*
 * Static checks that decide whether the current user may work with a tax organization in a form,
 * plus lookups that link accounting orgs to tax orgs. Most check methods combine, in a fixed
 * order, an org permission test, a module license test, an org enablement test, a taxpayer test
 * and a tax-category test on the tax-main record, and stop at the first failure. Most return true
 * to mean "failed, stop" and show an error on the view. searchCheck and licenseCheckByAppid use
 * the opposite sense, where true means the org passes. The findTaxOrg methods run searchCheck
 * silently to pick a default org and store the permitted org list in the page cache under
 * "orgList".
 */
package kd.taxc.common.org;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.common.showpage.PageShowCommon;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.OrgUtils;
import kd.taxc.common.util.PermissionUtils;
import kd.taxc.common.util.TreeUtils;
import kd.taxc.license.LicenseCheckService;
import kd.taxc.license.LicenseTaxEnum;
import kd.taxc.tctb.service.TaxOrgTakeRelationServiceHelper;
import kd.taxc.tctb.service.TaxOrgUnitServiceHelper;

/**
 * Description:组织校验工具类
 *
 */
public class OrgCheckUtil {
    /**
     * Entity type used only to build the in-memory object returned by getTaxOrgInfo; its "taxorg"
     * field carries the related tax org id.
     */
    private static final String TCTB_ORG_TAKEDATA = "tctb_org_takedata";
    /**
     * Tax-main entity queried by the category checks; rows are filtered by "orgid" and by the tax
     * type held in "categoryentryentity".
     */
    private static final String TCTB_TAX_MAIN = "tctb_tax_main";

    // 根据主键ID校验当前组织是否有对应操作的权限
    public static boolean checkById(IFormView view, String orgId, String appid, String entityid) {

        // The org row is loaded before any check so the error messages can show the org name; the
        // return value true tells the caller to stop.
        DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgId));

        // The org passes when the user holds all-org permission or its id is in the permitted set
        // for this app and entity; orgId must parse as a long.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(appid, entityid, "4715a0df000000ac");
        if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(orgId))) {
            view.showErrorNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的操作权限，如需操作,请联系管理员进行用户授权。", "OrgCheckUtil_0", "taxc-tctb-common", new Object[0]), org.get(0).getString("name")));
            return true;
        }
        // 模块许可校验
        if (LicenseCheckService.check(orgId, view, appid)) {
            return true;
        }
        // Unlike check and checkByElseForm, this path tests neither taxpayer status nor the tax
        // category.
        if(orgEnable(view,org,true)){
            return true;
        }
        // False means every check here passed.
        return false;
    }

    /**
     * 根据主键ID校验当前组织是否有对应操作的权限
     */
    public static boolean checkByElseForm(IFormView view, String orgId, String appid, String categoryType, String formid) {

        // Runs before the empty test, so the query is made even when orgId is blank or "0".
        DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgId));

        // 组织为空或为0时提示未找到可用的税务组织
        if (!EmptyCheckUtils.isEmpty(orgId) && !Objects.equals("0", orgId)) {
            // Same permission rule as checkById, but the form id is used as the entity and the
            // permission item id differs.
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(appid, formid, "47150e89000000ac");
            if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(orgId))) {
                view.showErrorNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的操作权限，如需操作,请联系管理员进行用户授权。", "OrgCheckUtil_0", "taxc-tctb-common", new Object[0]), org.get(0).getString("name")));
                return true;
            }
            if (LicenseCheckService.check(orgId, view, appid)) {
                return true;
            }
            if(orgEnable(view,org,true)){
                return true;
            }
            // 校验当前组织是否为纳税人
            if (isTaxPayerAuth(view, orgId,true)) {
                return true;
            }
            if (null != categoryType) {
                String categoryent = getCategoryentName(categoryType);
                QFilter qFilter = null;
                // For the TCRET app the tax-type filter stays null, so the query matches the org's
                // rows whatever their category; check instead returns false early for that app.
                if (!LicenseTaxEnum.TCRET.getAppid().equalsIgnoreCase(appid)) {
                    qFilter = new QFilter("categoryentryentity.taxtype", "=", categoryType);
                }

                // Only the first returned row is inspected below, so when several rows match, the
                // later ones are ignored.
                DynamicObjectCollection list = QueryServiceHelper.query(TCTB_TAX_MAIN, "orgid.name,categoryentryentity.taxpayertype,categoryentryentity.enable", new QFilter[]{new QFilter("orgid", "=", Long.parseLong(orgId)), qFilter});
                if (list.size() <= 0) {
                    view.showErrorNotification(ResManager.loadKDString("请完善纳税主体信息。", "OrgCheckUtil_3", "taxc-tctb-common", new Object[0]));
                    return true;
                }
                DynamicObject dy = list.get(0);

                //增加税种的校验
                if (Objects.equals("0", dy.getString("categoryentryentity.enable"))) {
                    view.showErrorNotification(String.format(ResManager.loadKDString("“%1$s”组织%2$s税种尚未启用。", "OrgCheckUtil_2", "taxc-tctb-common", new Object[0]),dy.getString("orgid.name"),categoryent));
                    return true;
                }
                return false;
            }
            return false;
        } else {
            // Reached when orgId is null, empty per EmptyCheckUtils, or "0".
            view.showErrorNotification(ResManager.loadKDString("未找到可用的税务组织。", "OrgCheckUtil_1", "taxc-tctb-common", new Object[0]));
            return true;
        }
    }

    /**
     * Returns orgid unchanged when it is already a bastax_taxorg record; otherwise it picks a tax
     * org from permOrgs. For example, with orgid 100 not a tax org and permitted ids [5, 9, 12]
     * where 9 and 12 are tax orgs, the sorted load below returns 12. A null result is always
     * paired with an error notification.
     */
    public static Long setDefaultOrg(IFormView getView, Long orgid, DynamicObjectCollection permOrgs){
        //判断传过来的组织是否为税务组织
        QFilter orgFilter = new QFilter("org","=", orgid);
        if(QueryServiceHelper.exists("bastax_taxorg",new QFilter[]{orgFilter})){
            return orgid;
        }
        //判断是否为空，不为空，则取某个税务组织
        if (CollectionUtils.isEmpty(permOrgs)) {
            getView.showErrorNotification(ResManager.loadKDString("未找到可用的税务组织。", "OrgCheckUtil_1", "taxc-tctb-common", new Object[0]));
            return null;
        }
        List<Long> orgList = permOrgs.stream()
                .map(permOrg -> permOrg.getLong("id"))
                .collect(Collectors.toList());
        // Sorting by "org desc" with a limit of 1 selects the highest org id among the permitted
        // orgs that are tax orgs.
        DynamicObject[] taxOrg = BusinessDataServiceHelper.load("bastax_taxorg","org",
                new QFilter[]{new QFilter("org", "in", orgList)},"org desc",1);
        // The org reference is checked for null before its id is read.
        if (taxOrg.length >= 1  && taxOrg[0].getDynamicObject("org") != null) {
            return taxOrg[0].getDynamicObject("org").getLong("id");
        }
        getView.showErrorNotification(ResManager.loadKDString("未找到可用的税务组织。", "OrgCheckUtil_1", "taxc-tctb-common", new Object[0]));
        return null;

    }

    // 根据主键ID校验当前组织是否有对应操作的权限
    public static boolean check(IFormView view, String orgId,String appid, String categoryType) {

        // As in checkByElseForm, the lookup runs before the empty test.
        DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgId));

        // 组织为空或为0时提示未找到可用的税务组织
        if (!EmptyCheckUtils.isEmpty(orgId) && !Objects.equals("0", orgId)) {
            // 当前组织校验
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
            // Permissions here come from getAllPermOrgs(view) rather than from explicit app and
            // entity ids.
            if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(orgId))) {
                view.showErrorNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的操作权限，如需操作,请联系管理员进行用户授权。", "OrgCheckUtil_0", "taxc-tctb-common", new Object[0]), org.get(0).getString("name")));
                return true;
            }
            if (LicenseCheckService.check(orgId, view, appid)) {
                return true;
            }
            if(orgEnable(view,org,true)){
                return true;
            }
            // 校验当前组织是否为纳税人
            if (isTaxPayerAuth(view, orgId,true)) {
                return true;
            }
            //税种税目（当前税种的启用项）
            if (null != categoryType) {
                //是否存在当前主体，是否启用当前税种
                String categoryent = getCategoryentName(categoryType);

                QFilter qFilter = null;
                // For the TCRET app the category is not checked at all and the org passes.
                if (LicenseTaxEnum.TCRET.getAppid().equalsIgnoreCase(appid)) {
                    return false;
                }
                qFilter = new QFilter("categoryentryentity.taxtype", "=", categoryType);

                // Requires a tax-main row for this org with the given tax type; a missing row
                // triggers the "complete the taxpayer info" message.
                DynamicObjectCollection list = QueryServiceHelper.query(TCTB_TAX_MAIN, "orgid.name,categoryentryentity.taxpayertype,categoryentryentity.enable", new QFilter[]{new QFilter("orgid", "=", Long.parseLong(orgId)), qFilter});
                if (list.size() <= 0) {
                    view.showErrorNotification(ResManager.loadKDString("请完善纳税主体信息。", "OrgCheckUtil_3", "taxc-tctb-common", new Object[0]));
                    return true;
                }
                DynamicObject dy = list.get(0);

                //增加税种的校验
                if (Objects.equals("0", dy.getString("categoryentryentity.enable"))) {
                    view.showErrorNotification(String.format(ResManager.loadKDString("“%1$s”组织%2$s税种尚未启用。", "OrgCheckUtil_2", "taxc-tctb-common", new Object[0]),dy.getString("orgid.name"),categoryent));
                    return true;
                }
                return false;
            }

            return false;
        } else {
            view.showErrorNotification(ResManager.loadKDString("未找到可用的税务组织。", "OrgCheckUtil_1", "taxc-tctb-common", new Object[0]));
            return true;
        }
    }

    // 获取当前税种的类型标识名称
    private static String getCategoryentName(String categoryType) {
        String s;
        // Both "zzs" and "tcvat" map to the value-added tax label. Unknown codes fall back to
        // "xxxx", which then appears in the "not enabled" message. A null categoryType would throw
        // in this switch, which is why callers test for null first.
        switch (categoryType){
            case "zzs" : s = ResManager.loadKDString( "增值税", "OrgCheckUtil_8", "taxc-tctb-common", new Object[0]);break;
            case "tcvat" : s = ResManager.loadKDString(  "增值税", "OrgCheckUtil_8", "taxc-tctb-common", new Object[0]);break;
            case "qysds" : s = ResManager.loadKDString(  "企业所得税", "OrgCheckUtil_4", "taxc-tctb-common", new Object[0]);break;
            case "yhs" : s = ResManager.loadKDString(  "印花税", "OrgCheckUtil_5", "taxc-tctb-common", new Object[0]);break;
            case "fcscztdsys" : s = ResManager.loadKDString(  "房产税", "OrgCheckUtil_6", "taxc-tctb-common", new Object[0]);break;
            case "fjsf" : s = ResManager.loadKDString(  "附加税", "OrgCheckUtil_7", "taxc-tctb-common", new Object[0]);break;
            case "xfs" : s = ResManager.loadKDString( "消费税", "OrgCheckUtil_9", "taxc-tctb-common", new Object[0]);break;
            default: s = "xxxx";
        }
        return s;
    }

    /**
     * Inverted sense: true means the org in the node passes and false means a check failed. With
     * needErrorMsg false no notification is shown, so orgs can be filtered silently, as findTaxOrg
     * does. The node id must parse as a long.
     */
    public static boolean searchCheck(TreeNode node, IFormView view, boolean needErrorMsg){
        String orgId = node.getId();
        DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgId));
        // 当前组织校验
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        if (!hasPermOrgResult.hasAllOrgPerm()&& !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(orgId))){
            if(needErrorMsg){
                view.showErrorNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的操作权限，如需操作,请联系管理员进行用户授权。", "OrgCheckUtil_0", "taxc-tctb-common", new Object[0]), org.get(0).getString("name")));
            }
            return false;
        }
        // 默认校验当前模块的税种许可
        String appid = view.getFormShowParameter().getAppId();
        // The app id comes from the form's show parameter; when it maps to no LicenseTaxEnum, the
        // org passes after only the permission check.
        LicenseTaxEnum taxEnum = LicenseTaxEnum.getEnumInstanceByAppid(appid);
        if (null==taxEnum){
            return true;
        }
        if(needErrorMsg){
            if(LicenseCheckService.check(orgId,view,taxEnum.getAppid())){
                return false;
            }
        }else{
            // When messages are off, a null view is handed to the license service so it has no
            // form to notify.
            if(LicenseCheckService.check(orgId,null,taxEnum.getAppid())){
                return false;
            }
        }
        // The needErrorMsg flag is passed on, so enablement failures stay silent in filter mode as
        // well.
        if(orgEnable(view,org,needErrorMsg)){
            return false;
        }
        //税种税目（当前税种的启用项）
        if (null != taxEnum.getCategoryCode()) {
            //是否存在当前主体，是否启用当前税种
            QFilter qFilter = null;
            // The category code and its display name come from the enum, not from a caller
            // argument; for TCRET the filter stays null.
            if (!LicenseTaxEnum.TCRET.getAppid().equalsIgnoreCase(appid)) {
                qFilter = new QFilter("categoryentryentity.taxtype", "=", taxEnum.getCategoryCode());
            }

            DynamicObjectCollection list = QueryServiceHelper.query(TCTB_TAX_MAIN, "orgid.name,taxorg.istaxpayer as isentity,categoryentryentity.taxpayertype,categoryentryentity.enable", new QFilter[]{new QFilter("orgid", "=", Long.parseLong(orgId)), qFilter});
            // No tax-main row for this org and category means the org fails.
            if (list.size() <= 0) {
                if(needErrorMsg){
                    view.showErrorNotification(ResManager.loadKDString("请完善纳税主体信息。", "OrgCheckUtil_3", "taxc-tctb-common", new Object[0]));
                }
                return false;
            }
            DynamicObject dy = list.get(0);

            //增加税种的校验
            if (Objects.equals("0", dy.getString("categoryentryentity.enable"))) {
                if(needErrorMsg){
                    view.showErrorNotification(String.format(ResManager.loadKDString("“%1$s”组织%2$s税种尚未启用。", "OrgCheckUtil_2", "taxc-tctb-common", new Object[0]),dy.getString("orgid.name"),taxEnum.getName()));
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Same as searchCheck minus the permission check, and it never notifies: a null view goes to
     * both the license and the enablement checks. True means the org passes; an app id with no
     * enum passes immediately.
     */
    public static boolean licenseCheckByAppid(TreeNode node, String appid){
        String orgId = node.getId();
        DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgId));
        LicenseTaxEnum taxEnum = LicenseTaxEnum.getEnumInstanceByAppid(appid);
        if (null==taxEnum){
            return true;
        }

        //校验税种许可
        if(LicenseCheckService.check(orgId,null,taxEnum.getAppid())){
            return false;
        }
        if(orgEnable(null,org,false)){
            return false;
        }
        //税种税目（当前税种的启用项）
        if (null != taxEnum.getCategoryCode()) {
            //是否存在当前主体，是否启用当前税种
            QFilter qFilter = null;
            if (!LicenseTaxEnum.TCRET.getAppid().equalsIgnoreCase(appid)) {
                qFilter = new QFilter("categoryentryentity.taxtype", "=", taxEnum.getCategoryCode());
            }

            DynamicObjectCollection list = QueryServiceHelper.query(TCTB_TAX_MAIN, "orgid.name,maincompany,categoryentryentity.taxpayertype,categoryentryentity.enable", new QFilter[]{new QFilter("orgid", "=", Long.parseLong(orgId)), qFilter});
            if (list.size() <= 0) {
                return false;
            }
            // Passes unless the first row's enable flag is exactly "0".
            DynamicObject dy = list.get(0);

            //增加税种的校验
            return !Objects.equals("0", dy.getString("categoryentryentity.enable"));

        }
        return true;
    }

    /**
     * Convenience overload with error messages switched on.
     */
    public static boolean withoutLicenseCheck(IFormView view, String orgId, String appid, String categoryType) {
        return withoutLicenseCheck(view, orgId, appid, categoryType, true);
    }

    /**
     * Skips the license check and runs permission plus enablement, then taxpayer, then category,
     * stopping at the first failure; true means a check failed.
     */
    public static boolean withoutLicenseCheck(IFormView view, String orgId, String appid, String categoryType,boolean needErrorMsg) {
        if(checkOrgAndEnable(view,orgId,needErrorMsg)){
            return true;
        }
        // 校验当前组织是否为纳税人
        if (isTaxPayerAuth(view, orgId,needErrorMsg)) {
            return true;
        }
        //税种税目（当前税种的启用项）
        if (taxCategoryEnable(orgId, view, appid, categoryType,needErrorMsg)) {
            return true;
        }
        return false;
    }

    public static boolean checkOrgAndEnable(IFormView view, String orgId){
        return checkOrgAndEnable(view,orgId,true);
    }
    public static boolean checkOrgAndEnable(IFormView view, String orgId,boolean needErrorMsg){
        // The org row is loaded once and shared by the permission and enablement checks for their
        // messages.
        DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgId));
        // 当前组织校验
        if(orgAuth(orgId,view,org,needErrorMsg)){
            return true;
        }
        if(orgEnable(view,org,needErrorMsg)){
            return true;
        }
        return false;
    }

    /**
     * Applies only to forms whose metadata number is in OrgUtils.MUST_IS_TAXPAYER; other forms
     * always get false, meaning they pass. The helper's result is taken as the "not a taxpayer"
     * flag, and orgs.get(0) requires the org to exist when the form is listed.
     */
    public static boolean isTaxPayerAuth(IFormView view, String orgId, boolean needErrorMsg) {
        DynamicObjectCollection orgs = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", orgId));
        boolean contains = OrgUtils.MUST_IS_TAXPAYER.contains(PageShowCommon.getMetadataNumberByView(view));
        boolean isNotTaxPayer = false;
        if (contains) {
            isNotTaxPayer = TaxOrgUnitServiceHelper.validationTaxOrgMustInput(view, orgs.get(0).getLong("id"), orgs.get(0).getString("name"), needErrorMsg);
        }
        return isNotTaxPayer;
    }

    public static boolean orgAuth(String orgId, IFormView view, DynamicObjectCollection org) {
        return orgAuth(orgId,view,org,true);
    }
    /**
     * The org collection is used only for the message; with needErrorMsg false the check runs
     * silently.
     */
    public static boolean orgAuth(String orgId, IFormView view, DynamicObjectCollection org, boolean needErrorMsg) {
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(orgId))) {
            if(needErrorMsg){
                view.showErrorNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的操作权限，如需操作,请联系管理员进行用户授权。", "OrgCheckUtil_0", "taxc-tctb-common", new Object[0]), org.get(0).getString("name")));
            }
            return true;
        }
        return false;
    }

    /**
     * An org fails only when the collection holds a row whose status from OrgUtils is not "1". A
     * null or empty collection passes, so an unknown id is not reported as disabled. The view may
     * be null when messages are off.
     */
    public static boolean orgEnable(IFormView view, DynamicObjectCollection org, boolean needErrorMsg){
        if(null!=org && !org.isEmpty() && !"1".equals(OrgUtils.getOrgStatusById(org.get(0).getString("id")))){
            if(needErrorMsg){
                view.showErrorNotification(String.format(ResManager.loadKDString( "“%s”组织尚未启用。" , "OrgCheckUtil_10", "taxc-tctb-common", new Object[0]),org.get(0).getString("name")));
            }
            return true;
        }
        return false;
    }

    /**
     * True means failed. A null category passes, and the TCRET app passes without a query;
     * otherwise the same tax-main lookup as in check is run.
     */
    public static boolean taxCategoryEnable(String orgId, IFormView view, String appid, String categoryType, boolean needErrorMsg){
        if (null != categoryType) {
            String categoryent = getCategoryentName(categoryType);
            if (LicenseTaxEnum.TCRET.getAppid().equalsIgnoreCase(appid)) {
                return false;
            }
            QFilter qFilter = new QFilter("categoryentryentity.taxtype", "=", categoryType);
            DynamicObjectCollection list = QueryServiceHelper.query(TCTB_TAX_MAIN,
                    "orgid.name,maincompany,categoryentryentity.taxpayertype,categoryentryentity.enable",
                    new QFilter[] { new QFilter("orgid", "=", Long.parseLong(orgId)), qFilter });
            if (list.size() <= 0) {
                if(needErrorMsg){
                    view.showErrorNotification(ResManager.loadKDString("请完善纳税主体信息。", "OrgCheckUtil_3", "taxc-tctb-common", new Object[0]));
                }
                return true;
            }
            DynamicObject dy = list.get(0);

            //增加税种的校验
            if (Objects.equals("0", dy.getString("categoryentryentity.enable"))) {
                if(needErrorMsg){
                    view.showErrorNotification(String.format(ResManager.loadKDString("“%1$s”组织%2$s税种尚未启用。", "OrgCheckUtil_2", "taxc-tctb-common", new Object[0]),dy.getString("orgid.name"),categoryent));
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 获取附加税税种下的启用项
     */
    public static DynamicObject getFJSFCategory(Long orgid) {
        // Fixed to the "fjsf" category. Returns the first row, with its enable flag and three
        // sub-item flags, or null when there is no row or the category is disabled.
        QFilter qFilter = new QFilter("categoryentryentity.taxtype", "=", "fjsf");
        DynamicObjectCollection list = QueryServiceHelper.query(TCTB_TAX_MAIN,
                "categoryentryentity.enable,categoryentryentity.dfjyffjenable,categoryentryentity.jyffjenable,categoryentryentity.cswhjssenable",
                new QFilter[] { new QFilter("orgid", "=", orgid), qFilter });
        if (list.size() > 0) {
            DynamicObject dy = list.get(0);
            if (Objects.equals("0", dy.getString("categoryentryentity.enable"))) {
                return null;
            }
            return dy;
        }
        return null;
    }

    /**
     * 查询当前登录用户的权限内的默认组织
     * @return 当前默认组织id，没有可用组织时为null
     */
    public static String findTaxOrg(IFormView view, String orgField, IPageCache pageCache) {
        // Id of the login org; it is compared with each permitted org so that it is preferred when
        // it passes.
        Long unitOrgId = RequestContext.get().getOrgId();// 当前登录组织ID
        TreeNode treeNode = new TreeNode();
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(view);
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        // The cache is written before any filtering, so "orgList" holds every permitted org even
        // when none passes.
        pageCache.put("orgList",SerializationUtils.toJsonString(col));
        if (!CollectionUtils.isEmpty(col)) {
            List<Long> orgids = new ArrayList<>(10);
            for(DynamicObject obj : col){
                Long orgid = obj.getLong("id");
                //添加默认税务组织的过滤
                treeNode.setId(String.valueOf(orgid));
                // Each org runs the full searchCheck silently. Example: permitted [3, 7, 9] with
                // login org 9, where 3 fails and 7 and 9 pass: 9 is returned at once. With login
                // org 4 instead, 7 is returned as the first passing org in list order.
                if(OrgCheckUtil.searchCheck(treeNode,view, false)){
                    orgids.add(orgid);
                    if(unitOrgId.equals(orgid)){// 如果当前登录组织校验通过
                        return String.valueOf(orgid);
                    }
                }
            }

            // Null is returned, without a message, when no permitted org passes.
            if(EmptyCheckUtils.isNotEmpty(orgids)){
                return String.valueOf(orgids.get(0));
            }
        }
        return null;
    }

    /**
     * 返回默认税务组织（登录时的组织），没有可用组织时提示错误
     */
    public static String findTaxOrg(IFormView view, IPageCache pageCache) {
        Long unitOrgId = RequestContext.get().getOrgId();
        TreeNode treeNode = new TreeNode();
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(view);
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        pageCache.put("orgList",SerializationUtils.toJsonString(col));
        // 当前用户拥有查看和操作权限的组织会放在这个列表里
        if (!CollectionUtils.isEmpty(col)) {
            // 登录组织在列表中用自己，否则用第一个
            for(DynamicObject obj : col){
                // Only list membership is tested here; the chosen org is checked once by
                // searchCheck below.
                if (unitOrgId.equals(obj.getLong("id"))) {
                    treeNode.setId(String.valueOf(unitOrgId));
                    break;
                }
            }

            // When the login org is not in the list, the first permitted org is used.
            if(treeNode.getId().length() == 0) {
                treeNode.setId(col.get(0).getString("id"));
            }

            // A failing chosen org gives null silently, with no fallback to another org.
            return searchCheck(treeNode,view,false) ? treeNode.getId() : null;
        }
        // The notification is shown only when the permitted list is empty.
        view.showErrorNotification(ResManager.loadKDString("未找到可用的税务组织。", "OrgCheckUtil_1", "taxc-tctb-common", new Object[0]));
        return null;
    }

    /**
     * 判断账簿组织是否和税务组织有当前有效关系
     * @param accountOrg 核算组织
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 是否有关联关系，有：true，无：false
     */
    public static boolean checkRelation(Long accountOrg, Date startDate, Date endDate){
        //判断机构关联关系表中是否有当前有效关联关系，是则放行
        if(Objects.nonNull(getTaxOrgInfo(accountOrg,startDate,endDate))){
            // True when getTaxOrgInfo finds a relation; endDate is not consulted, because that
            // overload delegates without it.
            return true;
        }else {
            return false;
        }
    }


    /**
     * 根据核算组织和日期，获取税务数据（结束时间未使用）
     *
     * @param accountOrg 核算组织
     * @param startOfYear 开始时间
     * @param endOfDay 结束时间
     */
    public static DynamicObject getTaxOrgInfo(Long accountOrg, Date startOfYear, Date endOfDay) {
        // endOfDay is ignored; only the start date reaches the relation lookup.
        return getTaxOrgInfo(accountOrg,startOfYear);
    }


    /**
     * 根据核算组织日期，获取税务组织
     *
     * @param accountOrg 核算组织
     * @param startOfYear 开始时间
     */
    public static DynamicObject getTaxOrgInfo(Long accountOrg, Date startOfYear) {
        // 查询机构关联关系
        List<Long> taxOrgByAccountingOrg = TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrg(accountOrg ,startOfYear);
        // The relation service returns tax org ids; an empty list means no relation for that date.
        // When several ids are returned, only the first is used.
        if (taxOrgByAccountingOrg.size() == 0){
            return null;
        }
        // Builds an unsaved object of the take-data type only as a carrier for "taxorg"; nothing
        // is loaded from the database.
        MainEntityType dataEntityType =  EntityMetadataCache.getDataEntityType(TCTB_ORG_TAKEDATA);
        DynamicObject orgStructure = new DynamicObject(dataEntityType);

        // Stores the raw tax org id, which getTaxOrgNsrxx reads back with getLong.
        orgStructure.set("taxorg", taxOrgByAccountingOrg.get(0));
        return orgStructure;

    }


    /**
     * 获取纳税人性质信息
     * @param accountOrg 核算组织
     * @param appId 模块id
     */
    public static DynamicObjectCollection getTaxOrgNsrxx(Long accountOrg, Date startDate, Date endDate, String appId) {
        // Both dates are passed, but only startDate affects the relation lookup.
        DynamicObject taxOrg = getTaxOrgInfo(accountOrg, startDate, endDate);
        if(null == taxOrg){
        	// With no related tax org, an empty collection is returned rather than null.
        	return new DynamicObjectCollection();
        }
        LicenseTaxEnum taxEnum = LicenseTaxEnum.getEnumInstanceByAppid(appId);
        // The app's enum supplies the tax type, and each row exposes the taxpayer type under the
        // alias "taxpayertype" together with orgid.
        DynamicObjectCollection taxOrgObject = QueryServiceHelper.query(TCTB_TAX_MAIN, "categoryentryentity.taxpayertype as taxpayertype, orgid",
                new QFilter[] {new QFilter("orgid", "=", taxOrg.getLong("taxorg")), new QFilter("categoryentryentity.taxtype", "=", taxEnum.getCategoryCode())});

        return taxOrgObject;

    }


    /**
     * 判断组织是否为纳税人
     */
    public static boolean isTaxPayer(Long orgid) {

        // An org counts as a taxpayer when at least one bastax_taxorg row for it has istaxpayer
        // set to true.
        QFilter qFilter = new QFilter("istaxpayer","=",true);
        QFilter qFilter2 = new QFilter("org","=",orgid);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bastax_taxorg", "org", new QFilter[]{qFilter, qFilter2});
        return EmptyCheckUtils.isNotEmpty(dynamicObjects);
    }
}
