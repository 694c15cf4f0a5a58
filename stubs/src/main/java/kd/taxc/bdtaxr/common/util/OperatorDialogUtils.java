// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.util.OperatorDialogUtils (written from this project's calls).
package kd.taxc.bdtaxr.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Writes the user's operation log. Each call stores one "bos_log_operation" record: bizappid, bizobjid (the entity),
 * opname, opdescription, user (bos_user id), opdate.
 */
public class OperatorDialogUtils {

    public static final String LOG_ENTITY = "bos_log_operation";

    public static void operateDialogByAppid(String appId, String entityId, String operateName, String description) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("bizappid", appId);
        log.set("bizobjid", entityId);
        log.set("opname", operateName);
        log.set("opdescription", description);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("opdate", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
