// Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.basedata.BaseDataServiceHelper (written from this project's calls).
package kd.bos.servicehelper.basedata;

import java.util.Arrays;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Base-data control by organisation: an entity whose type has "useorg" shows the records used by the organisation
 * or by the root organisation (shared); an entity without it shows all its records.
 */
public class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        if (EntityMetadataCache.getDataEntityType(entityName).getProperty("useorg") != null) {
            return new QFilter("useorg", "in", Arrays.asList(orgId, OrgUnitServiceHelper.getRootOrgId()));
        }
        return QFilter.of("1 = 1");
    }
}
