/*
 * Declares compare and cover, each taking and returning a list of string-keyed maps.
 */
package kd.taxc.tctb.mservice.api.taxcmain;

import java.util.List;
import java.util.Map;

public interface TaxcMainCreditMService {

    List<Map<String, Object>> compare(List<Map<String, Object>> orgAndTypeMapSummaryIdList);

    List<Map<String, Object>> cover(List<Map<String, Object>> orgAndTypeMapSummaryIdList);
}
