/*
 * Declares the remote service contract for looking up tax summary schemes (org groups). Lookups
 * can be keyed by org id, tax type, summary way, declaration code, summary org type, scheme ids,
 * org ids or scheme number, and some also take a validity window and a status. Every method
 * returns a Map keyed by String, so callers read results by key rather than through typed fields.
 */
package kd.taxc.tctb.mservice.api.orggroup;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface TaxcOrgGroupMService {

    Map<String, Object> isFzjg(Long orgId, String taxType, String summaryway, Date effectdate, Date invaliddate, String status);

    Map<String, Object> checkOrgDeclaration(Long orgId, String taxType, String declaration, Date effectdate, Date invaliddate, String status);

    Map<String, Object> queryOrgGroupByDeclaration(Long orgId, String declaration, String taxType, String status);

    Map<String, Object> queryOrgGroupByTaxTypeWithValidDate(String taxType, Date effectdate, Date invaliddate, String status);

    /**
     * Overloaded with the next method: this form adds a status argument, and the other takes only
     * org, tax type and the validity window.
     */
    Map<String, Object> queryOrgGroupByOrgIdAndTaxTypeWithValidDate(Long orgId, String taxType, Date effectdate, Date invaliddate, String status);

    Map<String, Object> queryOrgGroupByOrgIdAndTaxTypeWithValidDate(Long orgId, String taxType, Date effectdate, Date invaliddate);

    Map<String, Object> queryOrgGroupByIds(List<Long> ids, String status);

    Map<String, Object> queryOrgGroupByOrgIds(List<Long> OrgIds);

    Map<String, Object> queryOrgGroupByNumber(String number);

    Map<String, Object> queryOrgGroupByIdsAndDeclaration(List<Long> ids, String declaration);

    Map<String, Object> queryOrgGroupByOrgIdAndSummaryorgtypeWithValidDate(Long orgId, String summaryorgtype, Date effectdate, Date invaliddate, String status);

    Map<String, Object> queryOrgGroupByDeclarationWithValidDate(Long orgId, String taxType, String declaration, Date effectdate, Date invaliddate, String status);

    Map<String, Object> queryOrgGroupByOrgIdWithValidDate(Long orgId, Date effectdate, Date invaliddate, String status);
}
