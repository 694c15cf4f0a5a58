/*
 * Reads tax plan (tctb_tax_plan) and share plan (tctb_jsfa_shareplan) records through
 * BusinessDataServiceHelper. The tax plan loaders fetch the same field list and differ only in
 * their filter: enabled only, an id list, or a single id. loadTaxPlanByOrgIds chains the two
 * entities. It loads the share plans whose organization entries include the given orgs, gathers
 * the tax plan ids referenced by their rule entries, and then loads those plans by id.
 */
package kd.taxc.tctb.business.taxplan;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TaxcPlanDao {

	public static DynamicObject[] loadAllAvaliable() {
		QFilter filter = baseFilter();
		// Only the enable flag is filtered here; date ranges and every other field come back as
		// stored.
		return BusinessDataServiceHelper.load(
				"tctb_tax_plan",
				"id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,taxtype,taxdimension,startdate,enddate,businessdimesion",
				new QFilter[] { filter });
	}

	public static DynamicObject[] loadByIds(List<Long> ids) {
		QFilter filter = new QFilter("id", "in", ids);
		return BusinessDataServiceHelper.load(
				"tctb_tax_plan",
				"id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,taxtype,taxdimension,startdate,enddate,businessdimesion",
				new QFilter[] { filter });
	}

	public static DynamicObject loadById(Long id) {
		QFilter filter = new QFilter("id", "=", id);
		return BusinessDataServiceHelper.loadSingle(
				"tctb_tax_plan",
				"id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,taxtype,taxdimension,startdate,enddate,businessdimesion",
				new QFilter[] { filter });
	}

	/**
	 * Matches enabled records by comparing enable to the string "1".
	 */
	private static QFilter baseFilter() {
		return new QFilter("enable", "=", "1");
	}

	/**
	 * 根据组织id加载共享方案
	 *
	 * @param orgId 组织id
	 * @return DynamicObject[]
	 */
	public static DynamicObject[] loadSharePlanByOrgId(Long orgId) {
		// The filter is on an entry field, so a share plan is selected when any row of its
		// organization entry holds this org.
		QFilter filter = new QFilter("orgentity.org.id", "=", orgId);
		DynamicObject[] sharePlanDyns = BusinessDataServiceHelper.load(
				"tctb_jsfa_shareplan",
				"id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,"
						// 基础信息分录
						+ "ruleentity,orgentity,ruleentity.seq,ruleentity.rule,"
						// 组织分录
						+ "orgentity.seq,orgentity.org,"
						// 主表中基础信息分录引用方案 中对应的 维度信息
						+ "ruleentity.taxtype,ruleentity.taxdimension,ruleentity.businessdimesion,ruleentity.startdate,ruleentity.enddate,ruleentity.enable,"
						// 当适用范围为业务维度时，查询中业务维度的具体信息
						+ "ruleentity.rule.businessdimension.fbasedataid.id", new QFilter[] { filter });
		return sharePlanDyns;
	}

	/**
	 * 根据组织id加载共享方案
	 *
	 * @param orgIds 组织id
	 * @return DynamicObject[]
	 */
	public static DynamicObject[] loadSharePlanByOrgIds(List<Long> orgIds) {
		// Uses the same field list as loadSharePlanByOrgId, but with an "in" filter over several
		// orgs.
		QFilter filter = new QFilter("orgentity.org.id", "in", orgIds);
		DynamicObject[] sharePlanDyns = BusinessDataServiceHelper.load(
				"tctb_jsfa_shareplan",
				"id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,"
						// 基础信息分录
						+ "ruleentity,orgentity,ruleentity.seq,ruleentity.rule,"
						// 组织分录
						+ "orgentity.seq,orgentity.org,"
						// 主表中基础信息分录引用方案 中对应的 维度信息
						+ "ruleentity.taxtype,ruleentity.taxdimension,ruleentity.businessdimesion,ruleentity.startdate,ruleentity.enddate,ruleentity.enable,"
						// 当适用范围为业务维度时，查询中业务维度的具体信息
						+ "ruleentity.rule.businessdimension.fbasedataid.id", new QFilter[] { filter });
		return sharePlanDyns;
	}

	public static DynamicObject[] loadTaxPlanByOrgIds(List<Long> orgIds) {
		DynamicObject[] sharePlanDyns = loadSharePlanByOrgIds(orgIds);
		List<Long> taxPlanIds = new ArrayList<>( 10 );
		// Each share plan's ruleentity rows reference tax plans through rule. Their ids are pooled
		// across all share plans, so an id referenced by two share plans appears twice in the
		// list.
		for (DynamicObject sharePlanDyn : sharePlanDyns) {
			DynamicObjectCollection taxplanDyns = sharePlanDyn.getDynamicObjectCollection("ruleentity");
			List<Long> planIds = taxplanDyns.stream().map( dyn -> dyn.getLong( "rule.id" )).collect( Collectors.toList() );
			taxPlanIds .addAll( planIds );
		}
		// Enabled state is not checked here; TaxcPlanBusiness filters it afterwards.
		return loadByIds( taxPlanIds );
	}
}
