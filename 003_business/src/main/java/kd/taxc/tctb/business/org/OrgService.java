/*
 * Collects distinct, non-blank person names of users whose entry rows reference a given
 * organization. It can optionally keep only rows that carry a position.
 */
package kd.taxc.tctb.business.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 组织人员服务
 */
public class OrgService {

    private static final String BOS_USER = "bos_user";

    private static final String POSITION = "position";

    /**
     * 获取组织下人员的姓名
     * 人员在组织（部门）的任职信息记录在用户的任职分录中；按岗位提醒时只取在该组织任有岗位的人员
     *
     * @param orgId    组织id
     * @param roletype 角色类型
     * @return 人员姓名
     */
    public List<String> getPersonNames(Long orgId, String roletype) {
        List<String> names = new ArrayList<>(16);
        // A null organization gives an empty list without querying.
        if (orgId == null) {
            return names;
        }
        // Selecting an entry field flattens the result to one row per user entry row, so the same
        // user can come back more than once.
        DynamicObjectCollection users = QueryServiceHelper.query(BOS_USER, "id,name,entryentity.position as position",
                new QFilter[]{new QFilter("entryentity.dpt", "=", orgId)});
        for (DynamicObject user : users) {
            // Only the roletype "position" filters rows; any other value, including null, keeps
            // every user.
            if (POSITION.equals(roletype) && StringUtils.isBlank(user.getString(POSITION))) {
                continue;
            }
            String name = user.getString("name");
            // Duplicates are judged by name, so two users who share a name give one entry, and
            // blank names are dropped.
            if (StringUtils.isNotBlank(name) && !names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }
}
