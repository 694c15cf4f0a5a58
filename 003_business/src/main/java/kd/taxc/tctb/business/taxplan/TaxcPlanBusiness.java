/*
 * Selects tax plan records for an organization and tax category, and checks whether plans' date
 * ranges overlap. Query methods get plans from TaxcPlanDao through the organizations' share plans,
 * then narrow them in memory: first to enabled plans, then to the requested tax categories, and
 * for the org-dimension queries to plans whose taxdimension text contains the org code. The
 * overlap checks compare each plan's startdate/enddate pair with every other plan of a different
 * id, stopping at the first intersection. No state is shared: every method is static and works
 * only on the lists passed in.
 */
package kd.taxc.tctb.business.taxplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.common.util.DateUtils;

public class TaxcPlanBusiness {

	/**
	 * Dimension codes are matched as substrings of a plan's taxdimension value, so a value such as
	 * "1,2" counts for both the org and the business dimension.
	 */
	private static final String TAX_DIMENSION_ORG = "1";
	private static final String TAX_DIMENSION_BUSINESS = "2";

	public static DynamicObject[] loadAllAvaliable() {
		return TaxcPlanDao.loadAllAvaliable();
	}

	public static DynamicObject[] loadByIds(List<Long> ids) {
		return TaxcPlanDao.loadByIds(ids);
	}

	public static DynamicObject loadById(Long id) {
		return TaxcPlanDao.loadById(id);
	}

	/**
	 * Returns the plan's tax type id as text. The width 1 in the format only sets a minimum, so an
	 * id of 1001 yields "1001" unchanged.
	 */
	public static String getDimKey(DynamicObject plan) {
		String keyFormat = "%1$1s";
		return String.format( keyFormat, plan.getLong("taxtype.id") );
	}

	/**
	 * Returns true as soon as any plan in the list overlaps another. With filterDisable, plans
	 * whose enable is not the string "1" are dropped here, and again inside the per-plan overload.
	 */
	public static boolean hasDateDuplicate(List<DynamicObject> objs, boolean filterDisable) {
		// 比较财税档案是否有时间维度的重复
		List<DynamicObject> colls = objs;
		if(filterDisable) {
			colls = objs.stream().filter(v -> "1".equals(v.getString("enable"))).collect(Collectors.toList());
		}
		for(DynamicObject obj : colls) {
			if(hasDateDuplicate(obj, colls, filterDisable)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * currobj is compared only against entries with a different id, so currobj itself and any copy
	 * carrying its id never count as a clash.
	 */
	public static boolean hasDateDuplicate(DynamicObject currobj, List<DynamicObject> objs, boolean filterDisable) {
		// 比较财税档案是否有时间维度的重复
		List<DynamicObject> colls = null;
		if(filterDisable) {
			colls = objs.stream().filter(v -> v.getLong("id") != currobj.getLong("id") && "1".equals(v.getString("enable")) ).collect(Collectors.toList());
		}else {
			colls = objs.stream().filter(v -> v.getLong("id") != currobj.getLong("id")).collect(Collectors.toList());
		}
		for(DynamicObject obj : colls) {
			if(hasDateDuplicate(currobj, obj)) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasDateDuplicate(DynamicObject o1, DynamicObject o2) {

		// 比较财税档案是否有时间维度的重复
		Date beginTime = o1.getDate("startdate");
		Date endTime = o1.getDate("enddate");

		Date startDate = o2.getDate("startdate");
		Date endDate = o2.getDate("enddate");

		// Two ranges clash when the intersection holds at least one date; a null or empty result
		// means there is no overlap.
		Date[] date = DateUtils.getIntersectionDate(beginTime, endTime, startDate, endDate);
		if (date != null && date.length > 0) {
			return true;
		}
		return false;
	}

	public static boolean ifOrgHasOrgDimensionTaxPlan(Long orgId, Long taxCategoryId) {
		return queryTaxPlanIsOrgDimension(orgId, taxCategoryId).size() > 0;
	}

	public static List<DynamicObject> queryTaxPlanIsOrgDimension(Long orgId, Long taxCategoryId) {
		List<DynamicObject> taxPlans = queryTaxPlanByOrgIdAndTaxcategory(orgId, taxCategoryId);
		return filterByTaxdimensionIsOrg(taxPlans);
	}

	public static List<DynamicObject> queryTaxPlanByOrgIdAndTaxcategory(Long orgId, Long taxCategoryId) {
		return queryTaxPlanByOrgIdAndTaxcategorys(orgId, Collections.singletonList( taxCategoryId ));
	}

	/**
	 * Plans are reached through the organization's share plans rather than loaded directly.
	 * Enabled is read as a boolean here, not as the "1" string used in hasDateDuplicate. A null
	 * category list skips the category filter and returns every enabled plan.
	 */
	public static List<DynamicObject> queryTaxPlanByOrgIdAndTaxcategorys(Long orgId, List<Long> taxCategoryIds) {
		DynamicObject[] taxPlanDyns = TaxcPlanDao.loadTaxPlanByOrgIds( Collections.singletonList( orgId ));
		List<DynamicObject> tempTaxPlans = Arrays.asList(taxPlanDyns);
		List<DynamicObject> target = filterByEnable(tempTaxPlans);
		if (taxCategoryIds != null) {
			target = filterByTaxCategory(target, taxCategoryIds);
		}
		return target;
	}

	public static List<DynamicObject> queryTaxPlanByOrgIdsAndTaxcategory(List<Long> orgIds, Long taxCategoryId) {
		DynamicObject[] taxPlanDyns = TaxcPlanDao.loadTaxPlanByOrgIds(orgIds);
		List<DynamicObject> tempTaxPlans = Arrays.asList(taxPlanDyns);
		List<DynamicObject> target = filterByEnable(tempTaxPlans);
		if (taxCategoryId != null) {
			target = filterByTaxCategory(target, taxCategoryId);
		}
		return target;
	}

	private static List<DynamicObject> filterByEnable(Collection<DynamicObject> taxplanDyns) {
		List<DynamicObject> list = new ArrayList<>(10);
		for (DynamicObject taxplanDyn : taxplanDyns) {
			boolean enable = taxplanDyn.getBoolean("enable");
			if (enable) {
				list.add(taxplanDyn);
			}
		}
		return list;
	}

	private static List<DynamicObject> filterByTaxCategory(Collection<DynamicObject> taxplanDyns, Long taxCategoryId) {
		return filterByTaxCategory( taxplanDyns, Collections.singletonList( taxCategoryId ));
	}

	/**
	 * Copying the ids into a set makes each membership test constant-time. A plan is kept when its
	 * taxtype.id is in the set; for example, ids [5, 7] keep a plan of tax type 7 and drop one of
	 * type 9.
	 */
	private static List<DynamicObject> filterByTaxCategory(Collection<DynamicObject> taxplanDyns, List<Long> taxCategoryIds) {
		Set<Long> taxCategorySet = new HashSet<>(8);
		taxCategorySet.addAll( taxCategoryIds );
		List<DynamicObject> list = new ArrayList<>(10);
		for (DynamicObject taxplanDyn : taxplanDyns) {
			Long taxId = taxplanDyn.getLong("taxtype.id");
			if (taxCategorySet.contains(taxId)) {
				list.add(taxplanDyn);
			}
		}
		return list;
	}

	private static List<DynamicObject> filterByTaxdimensionIsOrg(Collection<DynamicObject> taxplanDyns) {
		List<DynamicObject> list = new ArrayList<>(10);
		for (DynamicObject taxplanDyn : taxplanDyns) {
			String dimension = taxplanDyn.getString("taxdimension");
			if (containsTaxDimensionOrg(dimension)) {
				list.add(taxplanDyn);
			}
		}
		return list;
	}

	private static boolean containsTaxDimensionOrg(String taxDimension) {
		return taxDimension.contains(TAX_DIMENSION_ORG);
	}

	private static boolean containsTaxDimensionBusiness(String taxDimension) {
		return taxDimension.contains(TAX_DIMENSION_BUSINESS);
	}
}
