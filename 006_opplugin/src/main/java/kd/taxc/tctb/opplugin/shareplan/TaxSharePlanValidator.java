/*
 * Validates tax share plan entities before the operation is saved. It loads, once per batch, the
 * referenced tax plans, the organizations returned by the org query, and every share plan that
 * covers any of the batch's organizations. It then checks each entity in three steps: its plan
 * rows, its organization rows, and whether its plans clash with plans in other share plans that
 * share an organization. The lookup maps and the combined plan list are built before the loop and
 * are only read afterwards. Each check records at most one error and returns false, so each entity
 * gets at most one message from this validator.
 */
package kd.taxc.tctb.opplugin.shareplan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.shareplan.TaxSharePlanBusiness;
import kd.taxc.tctb.business.taxplan.TaxcPlanBusiness;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 共享计税方案校验器
 */
public class TaxSharePlanValidator extends AbstractValidator {

	@Override
	public void validate() {
		// Unwraps every extended entity first, so each lookup below makes one batch call for the
		// whole batch instead of one call per entity.
		List<DynamicObject> objs = Stream.of(this.dataEntities).map(v -> v.getDataEntity()).collect(Collectors.toList());
		Map<Long, DynamicObject> orgMap = this.getOrgMap(objs);
		Map<Long, DynamicObject> ruleMap = this.getRuleMap(objs);
		// The combined list holds the batch entities and the stored share plans that use any of
		// the same organizations, so entities saved together are also checked against each other.
		List<DynamicObject> allObjs = this.getAllObjs(objs);
		DynamicObject currentObj;
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			currentObj = dataEntity.getDataEntity();
			// The checks run in this order, and a failed check skips the rest for this entity.
			if (!this.checkRuleEntityVolid(currentObj, dataEntity,ruleMap)) {
				continue;
			}
			if (!this.checkOrgEntityVolid(currentObj, dataEntity,orgMap)) {
				continue;
			}
			if (!this.checkGroupFieldUnique(currentObj, dataEntity,allObjs)) {
				continue;
			}

		}
	}

	/**
	 * Rows with an empty plan are skipped, and so is a plan id missing from the loaded map. An
	 * entity fails only when a loaded plan's enable value is not "1" in any letter case, and only
	 * the first such plan is reported.
	 */
	protected boolean checkRuleEntityVolid(DynamicObject currentObj, ExtendedDataEntity dataEntity, Map<Long, DynamicObject> ruleMap) {
		DynamicObjectCollection ruleEntity = currentObj.getDynamicObjectCollection("ruleentity");
		DynamicObject rule = null;
		DynamicObject dbRule = null;
		for (DynamicObject entry: ruleEntity) {
			rule = entry.getDynamicObject("rule");
			if (rule == null) {
				continue;
			}
			dbRule = ruleMap.get(rule.getLong("id"));
			if (dbRule != null && !StringUtil.equalsIgnoreCase(dbRule.getString("enable"), "1")) {
				this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("不存在可用的计税方案:%s", "TaxSharePlanValidator_0", "taxc-tctb-opplugin", new Object[0]), dbRule.get("number")));
				return false;
			}
		}
		return true;
	}

	/**
	 * An entity with no organization rows fails at once. Rows with an empty organization are
	 * skipped, so a table holding only empty rows passes. Any other organization must be in the
	 * map built by getOrgMap.
	 */
	protected boolean checkOrgEntityVolid(DynamicObject currentObj, ExtendedDataEntity dataEntity, Map<Long, DynamicObject> orgMap) {
		DynamicObjectCollection orgEntity = currentObj.getDynamicObjectCollection("orgentity");
		DynamicObject dbOrg = null;
		DynamicObject org = null;
		if (orgEntity.size() <= 0) {
			this.addErrorMessage(dataEntity, ResManager.loadKDString("共享组织不能为空。", "TaxSharePlanValidator_4", "taxc-tctb-opplugin", new Object[0]));
			return false;
		}
		for (DynamicObject orgEntry: orgEntity) {
			org = orgEntry.getDynamicObject("org");
			if (org == null) {
				continue;
			}
			dbOrg = orgMap.get(org.getLong("id"));
			if (dbOrg == null) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("组织不可用或不存在。", "TaxSharePlanValidator_1", "taxc-tctb-opplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	/**
	 * Phase one looks for overlapping plans inside the current entity. Phase two compares the
	 * entity with every other share plan that shares at least one organization with it.
	 */
	protected boolean checkGroupFieldUnique(DynamicObject currentObj, ExtendedDataEntity dataEntity, List<DynamicObject> allObjs) {
		//校验当前计税方案是否有重复维度
		Map<String, List<DynamicObject>> currentRuleMap = currentObj.getDynamicObjectCollection("ruleentity")
				.stream().filter(v -> v.getDynamicObject("rule") != null)
				.map(v -> v.getDynamicObject("rule"))
				.collect(Collectors.groupingBy(rule -> TaxcPlanBusiness.getDimKey(rule)));
		for (Map.Entry<String, List<DynamicObject>> entry : currentRuleMap.entrySet()) {
			List<DynamicObject> rules = currentRuleMap.get(entry.getKey());
			// Deduplicates by plan number with a TreeSet, so the same plan entered twice is not
			// treated as overlapping itself. The list comes out sorted by number.
			List<DynamicObject> list = rules.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(v -> v.getString("number")))), ArrayList::new));
			// A clash needs at least two distinct plans with the same dimension key whose dates
			// overlap.
			if(CollectionUtils.isNotEmpty(list) && list.size() > 1 && TaxcPlanBusiness.hasDateDuplicate(list, true)){
				String ruleNumber = list.get(0).getString("number");
				this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("“共享方案范围”中不能存在相同税种且有效期存在交集的计税方案，请修改。", "TaxSharePlanValidator_2", "taxc-tctb-opplugin", new Object[0]));
				return false;
			}
		}
		List<DynamicObject> orgs;
		for (DynamicObject obj: allObjs) {
			// Skips the entity's own stored or batch copy, which is matched by id compared as a
			// string.
			if (StringUtil.equalsIgnoreCase(obj.getString("id"), currentObj.getString("id"))) {
				continue;
			}
			orgs = this.getSameOrgs(currentObj, obj);
			if (orgs.size() > 0) {
				List<DynamicObject> rules = this.getSameDimRules(currentObj, obj);
				// Groups the combined rules by id. A plan id that appears twice, for example plan
				// 100 used in both share plans, is flagged without a date check.
				Map<Long, List<DynamicObject>> ruleMap = rules.stream().collect(Collectors.groupingBy(rule -> rule.getLong("id")));
				List<DynamicObject> sameRules = rules.stream().filter(rule -> {
					if(ruleMap.get(rule.getLong("id")) != null && ruleMap.get(rule.getLong("id")).size() > 1){
						return true;
					}
					// Any other plan counts only when its validity dates overlap another plan with
					// the same dimension in the combined list.
					return TaxcPlanBusiness.hasDateDuplicate(rule, rules, true);
				}).collect(Collectors.toList());
				if (sameRules.size() > 0) {
					String orgName = orgs.stream().map(v -> v.getString("name")).collect(Collectors.joining("、"));
					String ruleNumber = sameRules.stream().map(v -> v.getString("number")).distinct().collect(Collectors.joining("、"));
					String currentRuleNumber = ruleNumber;
					String destRuleNumber = ruleNumber;
					// The message uses the first two distinct numbers. For example, "A、B" gives A
					// as the current plan and B as the conflicting one. With a single distinct
					// number, both placeholders show that same number.
					if (ruleNumber.split("、").length > 1) {
						currentRuleNumber = ruleNumber.split("、")[0];
						destRuleNumber = ruleNumber.split("、")[1];
					}
					this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("计税方案“%1s”共享失败，税务组织“%2s”已存在相同维度（税种相同，有效期存在交集）的计税方案“%3s”，请前往共享方案“%4s”检查。", "TaxSharePlanValidator_3", "taxc-tctb-opplugin", new Object[0]), currentRuleNumber, orgName, destRuleNumber, obj.getString("number")));
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Returns the current entity's organization objects whose id also appears in the other plan.
	 * An id entered on several rows is added once per row, so its name can repeat in the message.
	 */
	protected List<DynamicObject> getSameOrgs(DynamicObject currentObj, DynamicObject obj) {

		//一个组织对应多行数据
		Map<Long, List<DynamicObject>> currentOrgMap = currentObj.getDynamicObjectCollection("orgentity")
				.stream().filter(v -> v.getDynamicObject("org") != null)
				.map(v -> v.getDynamicObject("org"))
				.collect(Collectors.groupingBy(org -> org.getLong("id")));
		Map<Long, List<DynamicObject>> orgMap = obj.getDynamicObjectCollection("orgentity")
				.stream().filter(v -> v.getDynamicObject("org") != null)
				.map(v -> v.getDynamicObject("org"))
				.collect(Collectors.groupingBy(org -> org.getLong("id")));
		List<DynamicObject> sameOrgs = new ArrayList<>(10);
		for (Map.Entry<Long, List<DynamicObject>> entry : currentOrgMap.entrySet()) {
			if(!CollectionUtils.isEmpty(currentOrgMap.get(entry.getKey())) && !CollectionUtils.isEmpty(orgMap.get(entry.getKey())) ) {
				sameOrgs.addAll(currentOrgMap.get(entry.getKey()));
			}
		}
		return sameOrgs;
	}

	/**
	 * For each dimension key present in both plans, adds the current plan's rules and then the
	 * other plan's rules. A plan referenced by both share plans therefore appears twice, which is
	 * what the id grouping in checkGroupFieldUnique relies on.
	 */
	protected List<DynamicObject> getSameDimRules(DynamicObject currentObj, DynamicObject obj) {
		Map<String, List<DynamicObject>> ruleMap = obj.getDynamicObjectCollection("ruleentity")
				.stream().filter(v -> v.getDynamicObject("rule") != null)
				.map(v -> v.getDynamicObject("rule"))
				.collect(Collectors.groupingBy(rule -> TaxcPlanBusiness.getDimKey(rule)));
		Map<String, List<DynamicObject>> currentRuleMap = currentObj.getDynamicObjectCollection("ruleentity")
				.stream().filter(v -> v.getDynamicObject("rule") != null)
				.map(v -> v.getDynamicObject("rule"))
				.collect(Collectors.groupingBy(rule -> TaxcPlanBusiness.getDimKey(rule)));
		List<DynamicObject> sameDimObjs = new ArrayList<>(10);

		for (Map.Entry<String, List<DynamicObject>> entry : currentRuleMap.entrySet()) {
			if(!CollectionUtils.isEmpty(currentRuleMap.get(entry.getKey())) && !CollectionUtils.isEmpty(ruleMap.get(entry.getKey())) ) {
				sameDimObjs.addAll(currentRuleMap.get(entry.getKey()));
				sameDimObjs.addAll(ruleMap.get(entry.getKey()));
			}
		}
		return sameDimObjs;
	}

	protected Map<Long, DynamicObject> getRuleMap(List<DynamicObject> objs) {
		List<Long> ruleIds = objs.stream()
				.flatMap(v -> v.getDynamicObjectCollection("ruleentity").stream())
				.filter(entry -> entry.getDynamicObject("rule") != null)
				.map(entry -> entry.getLong("rule.id"))
				.collect(Collectors.toList());
		// Plan ids may repeat across rows and entities. They are passed as collected, and the
		// resulting map is keyed by the loaded plan id.
		DynamicObject[] rules = TaxcPlanBusiness.loadByIds(ruleIds);
		Map<Long, DynamicObject> ruleMap = Stream.of(rules).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
		return ruleMap;
	}

	protected Map<Long, DynamicObject> getOrgMap(List<DynamicObject> objs) {
		List<Long> orgIds = objs.stream()
			.flatMap(v -> v.getDynamicObjectCollection("orgentity").stream())
			.filter(entry -> entry.getDynamicObject("org") != null)
			.map(entry -> entry.getLong("org.id"))
			.collect(Collectors.toList());

		// Only organizations returned by this query are accepted by checkOrgEntityVolid. Any other
		// id is reported as unavailable or missing.
		List<DynamicObject> orgs = TaxSharePlanBusiness.queryTaxcOrgByOrgIdAndIsTaxpayer(orgIds);
		Map<Long, DynamicObject> orgMap = orgs.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
		return orgMap;

	}

	protected List<DynamicObject> getAllObjs(List<DynamicObject> objs) {
		List<Long> orgIds = objs.stream().flatMap(v -> v.getDynamicObjectCollection("orgentity").stream())
				.filter(entry -> entry.getDynamicObject("org") != null)
				.map(entry -> entry.getLong("org.id")).collect(Collectors.toList());
		// Finds stored share plans that reference any organization in the batch. This is a wider
		// net than needed, and getSameOrgs narrows it per pair.
		DynamicObject[] dbObjs = TaxSharePlanBusiness.queryTaxSharePlanByOrgIds(orgIds);
		List<DynamicObject> newObjs = new ArrayList<>(10);
		newObjs.addAll(objs);
		Map<Long, DynamicObject> objMap = objs.stream().collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
		// Drops stored copies of entities that are in the batch, so their unsaved in-memory values
		// are compared instead of the database state.
		List<DynamicObject> newDbObjs = Stream.of(dbObjs).filter(obj -> !objMap.containsKey(obj.getLong("id"))).collect(Collectors.toList());
		newObjs.addAll(newDbObjs);
		return newObjs;
	}

}
