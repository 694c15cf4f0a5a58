/*
 * Declares five methods, each returning Map<String, Object>. Four are keyed by an app id with one
 * org, a list of orgs or a license status, and one takes no arguments.
 */
package kd.taxc.tctb.mservice.api.license;

import java.util.List;
import java.util.Map;

public interface TaxcLicenseCheckMService {

    Map<String, Object> check(Long orgId, String appId);

    Map<String, Object> checkBatch(List<Long> orgIds, String appId);

    Map<String, Object> getOrgByAppId(String appId, String licensestatus);

    Map<String, Object> checkTxftPerformGroup(String appId);

    Map<String, Object> getTaxcLicenseInfo();
}
