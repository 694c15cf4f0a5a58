/*
 * Loads share-plan records of entity "tctb_jsfa_shareplan" by plan id, by calculation-rule id or
 * by organization id. Each public method builds one QFilter and hands it, with the caller's field
 * list, to a private helper that calls BusinessDataServiceHelper.
 */
package kd.taxc.tctb.business.shareplan;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaxSharePlanDao {

	// 查询分摊方案
	public static DynamicObject[] queryTaxSharePlanByIds(List<Long> ids,String queryField) {
		QFilter qfilter = null;
		// A null or empty id list does not mean "no plans": it falls through to the always-true
		// filter below.
		if(ids != null && ids.size()>0) {
			qfilter = new QFilter("id", "in",ids);
		}else {
			// With this filter every share plan of the entity is loaded.
			qfilter = QFilter.of("1 = 1");
		}
		// Sorts by plan number, then by the rule entry's seq, then by the org entry's seq, so
		// entries come back in their display order.
		return loadTaxSharePlanByQfilter(queryField,qfilter,"number asc,ruleentity.seq asc,orgentity.seq asc");
	}
	
	// 查询分摊方案
	public static DynamicObject queryTaxSharePlanById(Long id,String queryField) {
		QFilter qfilter = new QFilter("id", "=",id);
		return loadSingleTaxSharePlanByQfilter(queryField,qfilter);
	}
	
	// 根据计算规则id查询分摊方案
	public static DynamicObject[] queryTaxSharePlanByRuleIds(List<Long> ruleIds,String queryField) {
		// Filters on a subentry field, so a plan matches when any one of its rule entries points
		// to one of the given rule ids.
		QFilter qfilter = new QFilter("ruleentity.rule.id", "in",ruleIds);
		return loadTaxSharePlanByQfilter(queryField,qfilter,null);
	}
	
	// 根据组织id查询分摊方案
	public static DynamicObject[] queryTaxSharePlanByOrgIds(List<Long> orgIds,String queryField) {
		// A plan matches when any one of its org entries references one of the given org ids.
		QFilter qfilter = new QFilter("orgentity.org.id", "in",orgIds);
		return loadTaxSharePlanByQfilter(queryField,qfilter,null);
	}

	private static DynamicObject[] loadTaxSharePlanByQfilter(String selectFields, QFilter qfilter,String orderBy) {
		// Wraps the single filter in the array form that load expects; a null orderBy leaves the
		// order to the platform.
		return BusinessDataServiceHelper.load("tctb_jsfa_shareplan", selectFields, new QFilter[] { qfilter },orderBy);
	}
	
	private static DynamicObject loadSingleTaxSharePlanByQfilter(String selectFields, QFilter qfilter) {
		// loadSingle returns one object instead of an array, which suits the id-equality filter
		// built by queryTaxSharePlanById.
		return BusinessDataServiceHelper.loadSingle("tctb_jsfa_shareplan", selectFields, new QFilter[] { qfilter });
	}
	
	private static DynamicObjectCollection queryTaxSharePlanByQfilter(String selectFields, QFilter qfilter,String orderBy) {
		return QueryServiceHelper.query("tctb_jsfa_shareplan", selectFields, new QFilter[] { qfilter },orderBy);
	}
}
