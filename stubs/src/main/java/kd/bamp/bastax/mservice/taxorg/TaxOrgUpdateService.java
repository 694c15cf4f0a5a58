// Stand-in for the Kingdee basic-data micro-service TaxOrgUpdateService of the bastax app (written from this project's calls).
package kd.bamp.bastax.mservice.taxorg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Updates tax orgs (entity "bastax_taxorg", whose id is the org's id). */
public class TaxOrgUpdateService {

    /** Sets the licence status (licensestatus) of the tax orgs of the given orgs; returns how many were changed. */
    public int updateLicenceStatus(List<Long> orgIds, String licenceStatus) {
        if (orgIds == null || orgIds.isEmpty()) {
            return 0;
        }
        DynamicObject[] taxOrgs = BusinessDataServiceHelper.load("bastax_taxorg", "id,org,licensestatus",
                new QFilter[]{new QFilter("org.id", "in", orgIds)});
        for (DynamicObject taxOrg : taxOrgs) {
            taxOrg.set("licensestatus", licenceStatus);
        }
        if (taxOrgs.length > 0) {
            SaveServiceHelper.save(taxOrgs);
        }
        return taxOrgs.length;
    }
}
