/*
 * Supports opening the tax-main form: it loads records and orgs, checks the current user's
 * permissions, and checks data locks. checkOpenTaxMain chains these steps and fills an
 * OpenTaxMainVo. It picks ADDNEW, EDIT or VIEW from the record, then requires view permission for
 * every mode. Next it checks add-new or edit permission, and for edit also the data lock. A failed
 * view or add-new check stops the opening. A failed edit or lock check only downgrades the form to
 * VIEW and adds a tip. checkPermission resolves the app id from the entity metadata and asks
 * PermDataServiceHelper about the current user.
 */
package kd.taxc.tctb.business.taxcmain;

import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mutex.impl.DataMutexImpl;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.user.UserDataServiceHelper;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.tctb.common.vo.OpenTaxMainVo;

/**
 * @ClassName: TaxInfoHomeBusiness
 * @Description: 界面查询业务实现类
 */
public class TaxInfoHomeBusiness {

    public static DynamicObject getTaxMainInfoById(Long pkid) {
        return BusinessDataServiceHelper.loadSingle(pkid, "tctb_tax_main");
    }

    /**
     * 查询组织信息
     * @param id 组织id
     * @return 组织dobj
     */
    public static DynamicObject queryOrgById(Long id){
        return TaxInfoHomeDao.queryOrgById(id);
    }

    /**
     * The arguments are taken in priority order. A non-null id wins on its own. Otherwise, a
     * non-null taxationSys filters by org plus taxation system. Otherwise, all tax mains of the
     * org are loaded, sorted by taxationsys ascending, and the first is taken. For example, with
     * id=null, orgId=10 and taxationSys=null, the result is org 10's tax main with the lowest
     * taxationsys. The result is null when nothing matches.
     */
    public static DynamicObject queryTaxMainByIdAndOrgIdAndTaxationSys(Long id,Long orgId,Long taxationSys){
        DynamicObject taxMain=null;
        if(id!=null){
            QFilter filter=new QFilter("id", QCP.equals, id);
            taxMain = QueryServiceHelper.queryOne(TaxcMainConstant.ENTITYNAME, "id,orgid.id,orgid.name", new QFilter[]{filter});
        }else if(taxationSys!=null){
            QFilter filter=new QFilter("orgid.id", QCP.equals, orgId);
            filter.and(new QFilter("taxationsys.id", QCP.equals, taxationSys));
            taxMain = QueryServiceHelper.queryOne(TaxcMainConstant.ENTITYNAME, "id,orgid.id,orgid.name", new QFilter[]{filter});
        }else{
            QFilter filter=new QFilter("orgid",QCP.equals,orgId);
            DynamicObject[] dobj = BusinessDataServiceHelper.load(TaxcMainConstant.ENTITYNAME, "id,orgid.id,orgid.name",new QFilter[]{filter},"taxationsys asc");
            if(EmptyCheckUtils.isNotEmpty(dobj)){
                taxMain = dobj[0];
            }
        }

        return taxMain;
    }


    /**
     * 权限判断
     * @param orgId 组织id
     * @return 判断后结果
     */
    public static boolean checkPermission(Long orgId, String permItemId, String entityNum) {
        // The app id comes from the metadata of entityNum, so the same method serves any entity
        // for which a permission item is passed.
        String appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
        TaxResult<Boolean> result =
                PermDataServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), orgId, appId, entityNum, permItemId);

        // A result that is not successful counts as no permission rather than raising an error.
        return result.isSuccess() ? result.getData() : false;
    }

    /**
     * Looks up bos_devportal_bizapp by number and returns the id of the first row, or null when no
     * row matches.
     */
    public static String getBizappByNum(String num) {


        QFilter bizappidQfilter = new QFilter("number", QCP.equals, num);

        DynamicObjectCollection bizappObj = QueryServiceHelper.query("bos_devportal_bizapp", "id", new QFilter[]{bizappidQfilter});
        if (bizappObj == null || bizappObj.size() == 0) {
            return null;
        }
        return bizappObj.get(0).getString("id");
    }

    /**
     * @param orgId    组织id
     * @param permItem 权限id
     * @return 权限校验提示信息
     */
    public static Optional<String> checkSavePermission(Long orgId, String permItem) {
        // A null org skips the permission check and is reported as passing.
        if (orgId == null) {
            return Optional.empty();
        }
        //校验是否具有纳税主体修改/新增功能权限
        boolean hasPermission = TaxInfoHomeBusiness.checkPermission(orgId, permItem, "tctb_tax_main");
        if (!hasPermission) {
            String orgName = null;
            DynamicObject org = queryOrgById(orgId);
            if (org != null) {
                orgName = org.getString("name");
            }
            String tipMessage = null;
            // This item id is the one checkOpenTaxMain uses for its EDIT check. Every other item
            // id gets the add-new wording.
            if ("4715a0df000000ac".equals(permItem)) {
                tipMessage = String.format(ResManager.loadKDString("当前用户没有组织“%s”的纳税主体修改权限，请联系管理员。", "TaxInfoHomeBusiness_1", "taxc-tctb-business"), orgName);
            } else {
                tipMessage = String.format(ResManager.loadKDString("当前用户没有组织“%s”的纳税主体新增权限，请联系管理员。", "TaxInfoHomeBusiness_2", "taxc-tctb-business"), orgName);
            }
            return Optional.of(tipMessage);
        }
        return Optional.empty();
    }

    /**
     * @param pkId 纳税主体id
     *             校验数据锁
     * @return 校验结果提示信息
     */
    public static Optional<String> checkDataMutex(Long pkId, String entityNum) {
        if (pkId == null) {
            return Optional.empty();
        }
        //数据锁校验
        DataMutexImpl dataMutex = new DataMutexImpl();
        Map<String, String> lockInfo =
                dataMutex.getLockInfo(String.valueOf(pkId), "default_netctrl",
                        entityNum);

        // A lock held by the current user does not block. A lock held by anyone else produces a
        // tip naming that user.
        if (lockInfo != null && !lockInfo.get("userid").equals(String.valueOf(RequestContext.get().getCurrUserId()))) {
            String username = "";
            TaxResult<String> result = UserDataServiceHelper.queryUserNameByIds(Long.valueOf(lockInfo.get("userid")));
            // The name stays empty when the user lookup fails, so the message still formats.
            if(result != null && result.isSuccess()){
                username = result.getData();
            }
            String tipMessage = String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系系统管理员。", "TaxInfoHomeBusiness_0", "taxc-tctb-business"), username);
            return Optional.of(tipMessage);
        }
        return Optional.empty();
    }


    /**
     * @param pkId
     * @param orgId
     * @return 跳转及权限校验结果
     */
    public static OpenTaxMainVo checkOpenTaxMain(Long pkId, Long orgId) {
        OpenTaxMainVo openTaxMainVo = new OpenTaxMainVo();
        openTaxMainVo.setPkId(pkId);
        openTaxMainVo.setOrgId(orgId);
        openTaxMainVo.setOpen(true);
        OperationStatus operationStatus = null;

        // A non-null pkId means an existing record is being opened. It must still exist, or the
        // method returns at once with the "exist" tip.
        if (pkId != null) {//修改
            DynamicObject main = TaxInfoHomeBusiness.getTaxMainInfoById(pkId);
            if (main == null) {
                String msg = ResManager.loadKDString("跳转失败：数据已不存在，请刷新页面后操作。", "TaxInfoHomeBusiness_3", "taxc-tctb-business");
                openTaxMainVo.setOpen(false);
                openTaxMainVo.setTipClassify("exist");
                openTaxMainVo.setTipMessage(msg);
                return openTaxMainVo;
            }
            String billStatus = main.getString("billstatus");
            // Bill status "A" opens the form in EDIT mode. Any other status opens it read-only as
            // VIEW.
            operationStatus = "A".equals(billStatus) ? OperationStatus.EDIT : OperationStatus.VIEW;
            // The org is taken from the stored record, overriding the orgId passed in, so the
            // permission checks below apply to the record's real org.
            orgId = main.getLong("orgid.id");
            openTaxMainVo.setOrgId(orgId);
        } else {
            operationStatus = OperationStatus.ADDNEW;
        }
        //页面状态 新增、修改、查看区分
        openTaxMainVo.setViewStatus(operationStatus);
        String orgName = null;
        if (orgId != null) {
            DynamicObject org = TaxInfoHomeBusiness.queryOrgById(orgId);
            if (org != null) {
                orgName = org.getString("name");
            }
        }

        //校验是否具有纳税主体查看功能权限
        boolean hasViewPermission = TaxInfoHomeBusiness.checkPermission(orgId, "47150e89000000ac", "tctb_tax_main");
        if (!hasViewPermission) {
            String msg = String.format(ResManager.loadKDString("跳转失败：当前用户没有组织“%s”的纳税主体查询权限，请联系管理员。", "TaxInfoHomeBusiness_4", "taxc-tctb-business"), orgName);
            openTaxMainVo.setOpen(false);
            openTaxMainVo.setTipClassify("view");
            openTaxMainVo.setTipMessage(msg);
            return openTaxMainVo;
        }

        // A failed add-new check blocks opening, while a failed edit check below keeps open=true
        // and falls back to VIEW.
        if (OperationStatus.ADDNEW.equals(operationStatus)) {
            //校验是否具有纳税主体新增权限
            boolean hasAddNewPermission = TaxInfoHomeBusiness.checkPermission(orgId, "47156aff000000ac", "tctb_tax_main");
            if (!hasAddNewPermission) {
                String msg = String.format(ResManager.loadKDString("跳转失败：当前用户没有组织“%s”的纳税主体新增权限，请联系管理员。", "TaxInfoHomeBusiness_5", "taxc-tctb-business"), orgName);

                openTaxMainVo.setOpen(false);
                openTaxMainVo.setTipClassify("addnew");
                openTaxMainVo.setTipMessage(msg);
                return openTaxMainVo;
            }
        } else if (OperationStatus.EDIT.equals(operationStatus)) {
            //校验是否具有纳税主体修改功能权限
            boolean hasEditPermission = TaxInfoHomeBusiness.checkPermission(orgId, "4715a0df000000ac", "tctb_tax_main");
            if (!hasEditPermission) {
                String msg = String.format(ResManager.loadKDString("当前用户没有组织“%s”的纳税主体修改权限，请联系管理员。", "TaxInfoHomeBusiness_7", "taxc-tctb-business"), orgName);

                openTaxMainVo.setTipMessage(msg);
                openTaxMainVo.setTipClassify("edit");
                openTaxMainVo.setViewStatus(OperationStatus.VIEW);
            } else {
                // The lock check runs only when the edit permission is granted. VIEW mode skips
                // both the edit and lock checks.
                Optional<String> checkResult = TaxInfoHomeBusiness.checkDataMutex(pkId, "tctb_tax_main");
                if(checkResult.isPresent()){
                    openTaxMainVo.setTipMessage(checkResult.get());
                    openTaxMainVo.setTipClassify("mutex");
                    openTaxMainVo.setViewStatus(OperationStatus.VIEW);
                }
            }
        }
        return openTaxMainVo;
    }
}
