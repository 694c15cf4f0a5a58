/*
 * Keeps one packaged-audit task per organization. Create adds tasks only for organizations that
 * have none, delete removes every task of the given organizations, and query loads the id and org
 * of their tasks.
 */
package kd.taxc.tctb.business.packaudit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 打包审核任务 数据访问类：每个组织一条打包审核任务
 */
public class PackAuditTaskDao {

	private static final String TCTB_PACKAUDIT_TASK = "tctb_packaudit_task";

	private static final String SELECT_FIELDS = "id,org";

	/**
	 * 为尚无打包审核任务的组织创建任务
	 * @param orgIds
	 */
	public static void createPackAuditTask(List<Long> orgIds) {
		if (orgIds == null || orgIds.isEmpty()) {
			return;
		}
		Set<Long> existOrgIds = new HashSet<>(orgIds.size());
		for (DynamicObject task : queryPackAuditTaskByOrgIds(orgIds)) {
			Object org = task.get("org");
			// The org field may come back as a loaded object or as a plain id value, so both forms
			// are turned into a Long id.
			existOrgIds.add(org instanceof DynamicObject ? ((DynamicObject) org).getLong("id") : Long.valueOf(String.valueOf(org)));
		}
		List<DynamicObject> saveList = new ArrayList<>(orgIds.size());
		// Input ids are de-duplicated and nulls are skipped. For [1, 1, 2, null], with a task
		// already existing for 2, only one task is created, for 1.
		for (Long orgId : new HashSet<>(orgIds)) {
			if (orgId == null || existOrgIds.contains(orgId)) {
				continue;
			}
			DynamicObject task = BusinessDataServiceHelper.newDynamicObject(TCTB_PACKAUDIT_TASK);
			task.set("org", orgId);
			saveList.add(task);
		}
		// Nothing is saved when every organization already has a task.
		if (!saveList.isEmpty()) {
			SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 删除组织的打包审核任务
	 * @param orgIds
	 */
	public static void deletePackAuditTask(List<Long> orgIds) {
		if (orgIds == null || orgIds.isEmpty()) {
			return;
		}
		// Null or empty input has already returned, so the delete never runs with an empty
		// in-filter.
		DeleteServiceHelper.delete(TCTB_PACKAUDIT_TASK, new QFilter[]{new QFilter("org", "in", orgIds)});
	}

	/**
	 * 查询组织的打包审核任务
	 * @param orgIds
	 * @return
	 */
	public static DynamicObject[] queryPackAuditTaskByOrgIds(List<Long> orgIds) {
		return BusinessDataServiceHelper.load(TCTB_PACKAUDIT_TASK, SELECT_FIELDS, new QFilter[]{new QFilter("org", "in", orgIds)});
	}
}
