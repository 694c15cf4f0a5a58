/*
 * Looks up one administrative division record by id, returning its code, name, parent, level and
 * country in a single query row.
 */
package kd.taxc.common.address;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 行政区划工具类
 */
public class AddressUtils {

    /**
     * 行政区划实体
     */
    private static final String BD_ADMINDIVISION = "bd_admindivision";

    private AddressUtils() {
    }

    /**
     * 按id查询行政区划：id、编码、名称、上级（parent，id）、级次（basedatafield.level）、国家（country.id、country.name）；不存在返回null
     */
    public static DynamicObject getAdmindivision(Long id) {
        // A null id or 0 returns null at once without querying, so callers can pass an unset
        // base-data id directly.
        if (id == null || id == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne(BD_ADMINDIVISION,
                "id,number,name,parent,basedatafield.level,country.id,country.name",
                new QFilter[]{new QFilter("id", "=", id)});
    }
}
