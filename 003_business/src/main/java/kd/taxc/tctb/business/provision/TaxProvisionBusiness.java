package kd.taxc.tctb.business.provision;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计提底稿 业务类
 */
public class TaxProvisionBusiness {

    /**
     * 按id查询单据的指定字段（平铺结果，基础资料字段取其id）
     *
     * @param entityName   单据标识
     * @param selectFields 查询字段
     * @param id           单据id
     * @return 查询结果，无则为null
     */
    public static DynamicObject queryOneEntityData(String entityName, String selectFields, Long id) {
        return QueryServiceHelper.queryOne(entityName, selectFields, new QFilter[]{new QFilter("id", "=", id)});
    }
}
