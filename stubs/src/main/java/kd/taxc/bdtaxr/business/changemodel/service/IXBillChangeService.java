// Stand-in for the Kingdee tax module interface kd.taxc.bdtaxr.business.changemodel.service.IXBillChangeService (written from this project's calls).
package kd.taxc.bdtaxr.business.changemodel.service;

import java.util.Map;

/**
 * Configuration of a change bill: per entry key (and the keys "_bill", "_config") a map of settings, e.g. for an
 * entry: entity, changetype, srcid, toolbar buttons; "_bill": number, status, org; "_config": logservice (class name
 * of the BillLogService used to describe changes).
 */
public interface IXBillChangeService {

    Map<String, Map<String, String>> getXBillEntryAndOp();
}
