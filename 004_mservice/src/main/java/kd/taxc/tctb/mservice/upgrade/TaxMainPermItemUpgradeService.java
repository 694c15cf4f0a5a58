/*
 * Moves existing permission grants for the tax-main functions from one entity/permission-item pair
 * to another, so users and roles keep their rights after the upgrade. The upgrade hook first looks
 * up the platform's static appendPermItemAuthUpgrade by reflection and passes it the mapping table
 * plus a buffer for progress text. When that method does not exist, upgradePermItemBySql rewrites
 * the same pairs in five permission tables on the sys route, limited to the tctb application. Any
 * other failure is logged and rethrown as a KDBizException, so the caller never receives a failed
 * result object from that path.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.taxcmain.TaxInfoHomeBusiness;

/**
 * 描述: 纳税主体基础资料权限点升级程序
 *
 */
public class TaxMainPermItemUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(TaxMainPermItemUpgradeService.class);

    // 实体标识, 权限项编码, 实体标识, 权限项编码, 应用标识
    private static List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
            new Object[]{"tctb_tax_info_home", "47150e89000000ac", "tctb_tax_main", "47150e89000000ac", null},
            new Object[]{"tctb_tax_info_home", "4715e1f1000000ac", "tctb_tax_main", "4715e1f1000000ac", null},
            new Object[]{"tctb_tax_info_home", "804f6478000000ac", "tctb_tax_main", "804f6478000000ac", null},
            new Object[]{"tctb_tax_info_home", "80513207000000ac", "tctb_tax_main", "80513207000000ac", null},
            new Object[]{"tctb_tax_info_home", "47162f66000000ac", "tctb_tax_main", "47162f66000000ac", null},
            new Object[]{"tctb_tax_info_home", "47165e8e000000ac", "tctb_tax_main", "47165e8e000000ac", null},
            new Object[]{"tctb_tax_info_home", "47156aff000000ac", "tctb_tax_main", "47156aff000000ac", null},
            new Object[]{"tctb_tax_info_home", "0=KX5+QVF5+R", "tctb_tax_main", "4715a0df000000ac", null});

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Set once before any branch, so every result this method returns carries the warning
        // level.
        result.setEl("warning");
        try {
            logger.info("纳税主体权限数据升级，开始执行");
            long start = System.currentTimeMillis();
            try {
                //权限老数据升级
                StringBuilder processInfo = new StringBuilder();
                // getMethod throws NoSuchMethodException when no public method with exactly (List,
                // StringBuilder) exists, and that exception is what sends control to the SQL
                // fallback below.
                Method appendPermItemAuthUpgrade = PermissionServiceHelper.class.getMethod("appendPermItemAuthUpgrade", List.class, StringBuilder.class);
                // The null target means the method is invoked as static. An exception thrown
                // inside it arrives wrapped and is handled by the outer catch, not by the
                // fallback.
                PermResult upgradeResult = (PermResult) appendPermItemAuthUpgrade.invoke(null, oldEntPerItem2NewMapList, processInfo);
                if (upgradeResult.isOk()) {
                    result.setSuccess(true);
                } else {
                    result.setSuccess(false);
                    // The platform writes its progress and error text into processInfo, which
                    // becomes the error info only on failure.
                    result.setErrorInfo(processInfo.toString());
                }
            } catch (NoSuchMethodException e) {
                // 基础平台未提供升级方法，直接使用数据库脚本升级。
                logger.error("PermissionServiceHelper.appendPermItemAuthUpgrade，数据升级失败：" + e.getMessage(), e);
                upgradePermItemBySql();
                // Success is reported even when upgradePermItemBySql returned early because no
                // tctb app id was found.
                result.setSuccess(true);
            }
            logger.info("纳税主体权限数据升级，总体耗时：" + (System.currentTimeMillis() - start));
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("纳税主体权限数据升级-升级程序升级执行异常。", "TaxMainPermItemUpgradeService_0",
                    "taxc-tctb-mservice", new Object[0]);
            logger.error(errorInfo, e);
            // The stack trace is appended to the localized message. The partly filled result is
            // discarded because the method throws instead of returning.
            throw new KDBizException(errorInfo + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    /**
     * Parameters are reordered because each UPDATE sets the new pair first and matches the old
     * pair after it.
     */
    private void upgradePermItemBySql() {
        String bizAppId = TaxInfoHomeBusiness.getBizappByNum("tctb");
        // Without an app id the WHERE clause could not be limited to the application, so no table
        // is touched.
        if (StringUtil.isEmpty(bizAppId)) {
            return;
        }
        DBRoute dbRoute = DBRoute.of("sys");
        // 实体标识, 权限项编码, 实体标识, 权限项编码, 应用标识
        List<Object[]> permitemParamList = new ArrayList<>(10);
        Object[] objects = null;
        int size = oldEntPerItem2NewMapList.size();
        for (int i = 0; i < size; i++) {
            objects = oldEntPerItem2NewMapList.get(i);
            // Example: row {"tctb_tax_info_home", A, "tctb_tax_main", A, null} becomes
            // {"tctb_tax_main", A, "tctb_tax_info_home", A, bizAppId}, which matches the
            // SET-then-WHERE placeholder order.
            Object[] permitemObject = new Object[5];
            permitemObject[0] = objects[2];
            permitemObject[1] = objects[3];
            permitemObject[2] = objects[0];
            permitemObject[3] = objects[1];
            permitemObject[4] = bizAppId;
            permitemParamList.add(permitemObject);
        }
        String userpermdetailSQL = "update t_perm_userpermdetail set FENTITYTYPEID = ?,fpermitemid = ? WHERE FENTITYTYPEID = ? and fpermitemid = ? and fbizappid=?";
        // The same parameter list is applied to each of the five tables in turn. A row that
        // already carries the new pair no longer matches the WHERE clause, so a rerun leaves it
        // unchanged.
        DB.executeBatch(dbRoute, userpermdetailSQL, permitemParamList);
        String rolepermdetialSQL = "update t_perm_rolepermdetial set FENTITYTYPEID = ?,fpermitemid = ? WHERE FENTITYTYPEID = ? and fpermitemid = ? and fbizappid=?";
        DB.executeBatch(dbRoute, rolepermdetialSQL, permitemParamList);
        String disfunpermSQL = " update t_perm_disfunperm  set FENTITYTYPEID = ?,fpermitemid = ? WHERE FENTITYTYPEID = ? and fpermitemid = ? and fbizappid=?";
        DB.executeBatch(dbRoute, disfunpermSQL, permitemParamList);
        String bizrolepermSQL = "update t_perm_bizroleperm set FENTITYTYPEID = ?,fpermitemid = ? WHERE FENTITYTYPEID = ? and fpermitemid = ? and fbizappid=?";
        DB.executeBatch(dbRoute, bizrolepermSQL, permitemParamList);
        String bizroledispermSQL = "update t_perm_bizroledisperm set FENTITYTYPEID = ?,fpermitemid = ? WHERE FENTITYTYPEID = ? and fpermitemid = ? and fbizappid=?";
        DB.executeBatch(dbRoute, bizroledispermSQL, permitemParamList);
    }
}
