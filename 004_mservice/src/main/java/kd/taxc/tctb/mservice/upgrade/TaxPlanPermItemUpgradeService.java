/*
 * Moves permission grants on the tax plan share-plan form from one permission item to another
 * within the same entity. It first tries the platform's static appendPermItemAuthUpgrade through
 * reflection. Only when that method does not exist does it rewrite five permission tables on the
 * sys route itself. The fallback is limited to the application whose number is "basedata", found
 * through getBizappByNum. Other errors are logged and rethrown as a KDBizException.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 描述: 计税方案权限点升级
 */
public class TaxPlanPermItemUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(TaxPlanPermItemUpgradeService.class);

    /**
     * Filled once in the static block. Each row holds old entity, old item, new entity, new item
     * and app id, with the app id left null for the SQL path to fill.
     */
    private static List<Object[]> oldEntPerItem2NewMapList = new ArrayList<>(10);

    static{
        //实体标识, 权限项编码, 实体标识, 权限项编码, 应用标识
        oldEntPerItem2NewMapList.add(new Object[]{"tctb_jtfa_shareplan_form", "0=KX5+QVF5+R", "tctb_jtfa_shareplan_form", "4715a0df000000ac", null});
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Set before any branch, so both successful and failed returned results carry it.
        result.setEl("warning");
        try {
            logger.info("计税方案权限数据升级，开始执行");
            long start = System.currentTimeMillis();
            try {
                //权限老数据升级
                StringBuilder processInfo = new StringBuilder();
                // A NoSuchMethodException here, raised when no public (List, StringBuilder) method
                // exists, is the only route into the SQL fallback.
                Method appendPermItemAuthUpgrade = PermissionServiceHelper.class.getMethod("appendPermItemAuthUpgrade", List.class, StringBuilder.class);

                // Invoked with a null target, so the method must be static. An exception raised
                // inside it reaches the outer catch wrapped, not the fallback.
                PermResult upgradeResult = (PermResult) appendPermItemAuthUpgrade.invoke(null, oldEntPerItem2NewMapList, processInfo);
                if (upgradeResult.isOk()) {
                    result.setSuccess(true);
                } else {
                    result.setSuccess(false);
                    result.setErrorInfo(processInfo.toString());
                }
            } catch (NoSuchMethodException e) {
                // 基础平台未提供升级方法，直接使用数据库脚本升级。
                logger.error("PermissionServiceHelper.appendPermItemAuthUpgrade，数据升级失败：" + e.getMessage(), e);
                upgradePermItemBySql();
                // Reported as success even if the fallback returned early for lack of an app id.
                result.setSuccess(true);
            }
            logger.info("计税方案权限数据升级，总体耗时：" + (System.currentTimeMillis() - start));
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("计税方案权限数据升级-升级程序升级执行异常。", e);
            // The result filled above is not returned; the caller gets the exception, whose
            // message includes the full stack trace.
            throw new KDBizException("TaxPlanPermItemUpgradeService erro:" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    private void upgradePermItemBySql(){
        //获取应用id
        String bizAppId = getBizappByNum("basedata");
        // Without an app id the updates could not be limited to the application, so nothing is
        // written.
        if (bizAppId == null || bizAppId.length() == 0) {
            return;
        }
        DBRoute dbRoute = DBRoute.of("sys");
        //实体标识, 权限项编码, 实体标识, 权限项编码, 应用标识
        List<Object[]> permitemParamList = new ArrayList<>(10);
        Object[] objects = null;
        int size = oldEntPerItem2NewMapList.size();
        for (int i = 0; i < size; i++) {
            objects = oldEntPerItem2NewMapList.get(i);
            // Example: the single row becomes {"tctb_jtfa_shareplan_form", new item,
            // "tctb_jtfa_shareplan_form", old item, bizAppId}, which matches the SET-then-WHERE
            // placeholder order.
            Object[] permitemObject = new Object[5];
            permitemObject[0] = objects[2];
            permitemObject[1] = objects[3];
            permitemObject[2] = objects[0];
            permitemObject[3] = objects[1];
            permitemObject[4] = bizAppId;
            permitemParamList.add(permitemObject);
        }
        //用户权限细节
        String userpermdetailSQL = "update t_perm_userpermdetail set FENTITYTYPEID = ?,fpermitemid = ? WHERE FENTITYTYPEID = ? and fpermitemid = ? and fbizappid=?";
        // Each of the five statements uses the same parameter list. A grant that has already moved
        // no longer matches the old item, so repeated runs change nothing further.
        DB.executeBatch(dbRoute, userpermdetailSQL, permitemParamList);
        //角色权限细节
        String rolepermdetialSQL = "update t_perm_rolepermdetial set FENTITYTYPEID = ?,fpermitemid = ? WHERE FENTITYTYPEID = ? and fpermitemid = ? and fbizappid=?";
        DB.executeBatch(dbRoute, rolepermdetialSQL, permitemParamList);
        //排除权限细节
        String disfunpermSQL = " update t_perm_disfunperm  set FENTITYTYPEID = ?,fpermitemid = ? WHERE FENTITYTYPEID = ? and fpermitemid = ? and fbizappid=?";
        DB.executeBatch(dbRoute, disfunpermSQL, permitemParamList);
        //业务角色高级权限
        String bizrolepermSQL = "update t_perm_bizroleperm set FENTITYTYPEID = ?,fpermitemid = ? WHERE FENTITYTYPEID = ? and fpermitemid = ? and fbizappid=?";
        DB.executeBatch(dbRoute, bizrolepermSQL, permitemParamList);
        //业务角色排除高级权限
        String bizroledispermSQL = "update t_perm_bizroledisperm set FENTITYTYPEID = ?,fpermitemid = ? WHERE FENTITYTYPEID = ? and fpermitemid = ? and fbizappid=?";
        DB.executeBatch(dbRoute, bizroledispermSQL, permitemParamList);

    }


    /**
     * 获取应用标识
     *
     * @param num 应用编码
     * @return 应用id，未找到时返回null
     */
    public static String getBizappByNum(String num) {

        // Queries bos_devportal_bizapp by exact number and reads only the id field.
        QFilter bizappidQfilter = new QFilter("number", "=", num);
        DynamicObjectCollection bizappObj = QueryServiceHelper.query("bos_devportal_bizapp", "id",
                new QFilter[]{bizappidQfilter});
        if (bizappObj == null || bizappObj.size() == 0) {
            return null;
        }
        // When several apps share the number, the first row returned is used.
        return bizappObj.get(0).getString("id");
    }

}
