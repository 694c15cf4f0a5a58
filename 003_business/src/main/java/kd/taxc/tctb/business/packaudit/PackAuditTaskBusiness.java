/*
 * Keeps pack-audit tasks in step with base-initialisation operations for a list of organisations,
 * and reads whether the root organisation's audit-type parameter selects pack audit. Task
 * creation, deletion and lookup are passed straight to PackAuditTaskDao.
 */
package kd.taxc.tctb.business.packaudit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.param.SystemParamDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.view.ViewDataServiceHelper;

public class PackAuditTaskBusiness {
	public static void syncBaseInitConfig(List<Long> orgIds,String operate){
		// Operation names match case-insensitively. "save" creates tasks, "delete" and "audit"
		// both remove them, and any other operation leaves the tasks untouched.
		if ("save".equalsIgnoreCase(operate)){
			createPackAuditTask(orgIds);
		}else if ("delete".equalsIgnoreCase(operate) || "audit".equalsIgnoreCase(operate)){
			deletePackAuditTask(orgIds);
		}
	}




	public static void createPackAuditTask(List<Long> orgIds){
		PackAuditTaskDao.createPackAuditTask(orgIds);
	}
	public static void deletePackAuditTask(List<Long> orgIds){
		PackAuditTaskDao.deletePackAuditTask(orgIds);
	}
	public static DynamicObject[] queryPackAuditTaskByOrgIds(List<Long> orgIds){
		return PackAuditTaskDao.queryPackAuditTaskByOrgIds(orgIds);
	}


	public static boolean isPackAudit() {
		Long rootOrgId = (Long)ViewDataServiceHelper.getRootOrgId().getData();
		Boolean ispackaudit = false;
		// With no root organisation the parameter is never read, so the result stays false.
		if (!ObjectUtils.isEmpty(rootOrgId)){
			TaxResult<Object> result = SystemParamDataServiceHelper.getAppParameter("tctb", "bdaudittype", rootOrgId);
			if (result.getData() != null) {
				// Only the parameter value "2", ignoring case, counts as pack audit; a missing
				// value leaves false.
				ispackaudit = "2".equalsIgnoreCase((String) result.getData());
			}
		}
		return ispackaudit;
	}
}
