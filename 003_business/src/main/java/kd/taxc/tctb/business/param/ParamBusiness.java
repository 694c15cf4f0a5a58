package kd.taxc.tctb.business.param;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税务参数 业务类：税务参数列表（tctb_taxparam）及参数启用申请（tctb_param_apply）
 */
public class ParamBusiness {

    // 税务参数
    private static final String TCTB_TAXPARAM = "tctb_taxparam";

    // 参数启用申请
    private static final String TCTB_PARAM_APPLY = "tctb_param_apply";

    // 已审核的单据状态
    private static final String AUDITED = "C";

    /**
     * 根据id查询税务参数
     *
     * @param ids          参数id
     * @param selectFields 查询字段
     * @return 税务参数
     */
    public static DynamicObject[] queryParamById(List<Long> ids, String selectFields) {
        return BusinessDataServiceHelper.load(TCTB_TAXPARAM, selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 查询组织尚未审核的参数启用申请
     *
     * @param orgIds       组织id
     * @param selectFields 查询字段
     * @return 参数启用申请
     */
    public static DynamicObject[] queryNotAuditApplyByOrgId(List<Long> orgIds, String selectFields) {
        return BusinessDataServiceHelper.load(TCTB_PARAM_APPLY, selectFields,
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("billstatus", "!=", AUDITED)});
    }

    /**
     * 根据组织、参数所属应用、参数名称查询税务参数
     *
     * @param orgId     组织id
     * @param appId     应用id
     * @param paramName 参数名称
     * @return 税务参数（id），无则为null
     */
    public static DynamicObject queryFid(Long orgId, String appId, String paramName) {
        return QueryServiceHelper.queryOne(TCTB_TAXPARAM, "id", new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("group", "=", appId), new QFilter("paramname", "=", paramName)});
    }
}
