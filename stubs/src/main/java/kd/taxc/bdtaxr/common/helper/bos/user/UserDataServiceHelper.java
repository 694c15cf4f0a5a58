// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.helper.bos.user.UserDataServiceHelper (written from this project's calls).
package kd.taxc.bdtaxr.common.helper.bos.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Users (entity "bos_user") from the store. */
public class UserDataServiceHelper {

    /** The user's name; a failed result when there is no such user. */
    public static TaxResult<String> queryUserNameByIds(Long userId) {
        DynamicObject user = userId == null ? null
                : QueryServiceHelper.queryOne("bos_user", "id,name", new QFilter[]{new QFilter("id", "=", userId)});
        if (user == null) {
            return TaxResult.fail("bos_user", "user " + userId + " not found");
        }
        return TaxResult.ok(user.getString("name"));
    }
}
