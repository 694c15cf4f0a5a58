/*
 * Loads an organization's id and name from bos_org by primary id through the platform's cached
 * single-record load, for use in permission tip messages.
 */
package kd.taxc.tctb.business.taxcmain;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @ClassName: TaxInfoHomeDao
 * @Description: 界面查询脚本接口
 */
public class TaxInfoHomeDao {
    /**
     * 查询组织信息
     *
     * @param id
     * @return
     */
    public static DynamicObject queryOrgById(Long id) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                "id,name", new QFilter[]{new QFilter("id", QCP.equals, id)});

        return org;
    }
}
