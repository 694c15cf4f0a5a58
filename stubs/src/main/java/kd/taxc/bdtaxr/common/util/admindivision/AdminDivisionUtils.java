// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.util.admindivision.AdminDivisionUtils (written from this project's calls).
package kd.taxc.bdtaxr.common.util.admindivision;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Administrative divisions (entity "bd_admindivision": number, name, fullname, level, iscity, isleaf, parent, country). */
public class AdminDivisionUtils {

    public static final String ENTITY = "bd_admindivision";

    /**
     * The division an address field names. The field holds the division's id as text; null when it holds no id
     * or there is no such division.
     */
    public static DynamicObject getObject(String address) {
        if (address == null || address.trim().isEmpty()) {
            return null;
        }
        Long id;
        try {
            id = Long.valueOf(address.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,number,name,fullname,level,iscity,isleaf,parent,country",
                new QFilter[]{new QFilter("id", "=", id)});
    }
}
