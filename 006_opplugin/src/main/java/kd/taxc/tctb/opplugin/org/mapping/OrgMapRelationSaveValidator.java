/*
 * Checks every bill in the batch before save. It fetches the tax organizations for all the bills'
 * use orgs in one query. Each bill then must have a use org found in that result, a non-empty
 * entry, entry business numbers that all exist in the group's mapped object, and no repeated
 * number. Each check adds one error and returns false, so a bill gets at most one message from
 * this validator. A bill that passes has businessid and businessname filled on entry rows whose id
 * is empty.
 */
package kd.taxc.tctb.opplugin.org.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.orgmap.OrgMapRelationBusiness;

/**
 * 税务组织映射关系保存时校验
 */
public class OrgMapRelationSaveValidator extends AbstractValidator {
	@Override
	public void validate() {
		
		// One service query covers all use orgs, so the loop below only does map lookups.
		Map<Long, DynamicObject> orgMap = getOrgMap();
		
		DynamicObject currentObj = null;
		
		for (ExtendedDataEntity dataEntity : dataEntities) {
			currentObj = dataEntity.getDataEntity();
			// 校验税务组织信息
			if(!checkTaxOrgVoild(currentObj, dataEntity, orgMap)) {
				continue;
			}
			// 校验业务对象信息
			if(!checkEntryVolid(currentObj, dataEntity)) {
				continue;
			}
			
		}
	}
	
	protected Map<Long, DynamicObject> getOrgMap(){
		
		DynamicObject currentObj = null;
		List<Long> orgIds = new ArrayList<Long>(10);
		DynamicObject useOrg = null;
		
		// 从单据获取所有使用组织信息
		for (ExtendedDataEntity dataEntity : dataEntities) {
			currentObj = dataEntity.getDataEntity();
			useOrg = currentObj.getDynamicObject("useorg");
			// A bill with no use org adds no id here; checkTaxOrgVoild reports it separately.
			if(useOrg != null)
				orgIds.add(useOrg.getLong("id"));
		}
		
		Map<Long, DynamicObject> orgMap = new HashMap<Long, DynamicObject>(10);
		
		// With no ids, the query is skipped and the empty map makes each org lookup fail.
		if(orgIds.size() > 0) {
			TaxResult<List<DynamicObject>>  taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIds(orgIds);
			// A null or unsuccessful result leaves the map empty, so every bill is reported as
			// having a missing or disabled tax organization.
			if(taxResult != null && taxResult.isSuccess()) {
				// Keyed by org id. Collectors.toMap with no merge function throws
				// IllegalStateException if the data holds one id twice.
				orgMap = taxResult.getData().stream().collect(Collectors.toMap(k->k.getLong("id"), v -> v));
			}
		}
		
		return orgMap;
		
	}
	
	protected boolean checkTaxOrgVoild(DynamicObject currentObj, ExtendedDataEntity dataEntity, Map<Long, DynamicObject> orgMap) {
		DynamicObject useOrg = currentObj.getDynamicObject("useorg");
		if(useOrg == null) {
			addErrorMessage(dataEntity, String.format(
					ResManager.loadKDString("请输入税务组织。",
							"OrgMapRelationSaveValidator_0", "taxc-tctb-opplugin")));
			return false;
		}
		
		Long orgId = useOrg.getLong("id");
		String number = useOrg.getString("number");
		
		// Only the org id is matched. The number is read just for the message.
		DynamicObject taxOrg = orgMap.get(orgId);
		if(taxOrg == null) {
			addErrorMessage(dataEntity, String.format(
					ResManager.loadKDString("%1$s：该税务组织不存在或者未启用。",
							"OrgMapRelationSaveValidator_1", "taxc-tctb-opplugin"), number));
			return false;
		}
		
		return true;
	}
	
	protected boolean checkEntryVolid(DynamicObject currentObj, ExtendedDataEntity dataEntity) {
		DynamicObjectCollection busObjectSubCol = currentObj.getDynamicObjectCollection("entryentity");
		if (busObjectSubCol.isEmpty()) {
			addErrorMessage(dataEntity, ResManager.loadKDString("映射关系分录不能为空。",
					"OrgMapRelationSaveValidator_2", "taxc-tctb-opplugin"));
			return false;
		}
		
		// 业务对象的编码
		Set<String> businessNumberSet = busObjectSubCol.stream()
				.map(o -> o.getString("businessnumber"))
				.collect(Collectors.toSet());
		
		String mapObjectId = currentObj.getString("group.mapobject.id");
		
		//根据编码，去业务对象取
		QFilter busNumberFilter = new QFilter("number", "in", businessNumberSet);
		DynamicObjectCollection businessNumberCol =
				OrgMapRelationBusiness.queryBusinessObject(mapObjectId, "id,number,name", new QFilter[]{busNumberFilter});
		
		// 判断通过businessnumber能否都查询到业务对象
		if (businessNumberSet.size() > businessNumberCol.size()) {
			Set<String> set = businessNumberCol.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
			
			businessNumberSet.removeIf(o -> set.contains(o));
			String businessNumber = StringUtil.join(businessNumberSet, ",");
			
			addErrorMessage(dataEntity,
					String.format(ResManager.loadKDString("查不到业务对象编码：%s。",
							"OrgMapRelationSaveValidator_3", "taxc-tctb-opplugin"), businessNumber));
			return false;
		}
		
		// 业务编码不能重复
		if(businessNumberSet.size() < busObjectSubCol.size()) {
			Map<String, Integer> map = new HashMap<>();
			busObjectSubCol.stream().forEach( o -> {
				String businessNumber = o.getString("businessnumber");
				if (null != map.get(businessNumber)) {
					map.put(businessNumber, map.get(businessNumber) + 1);
				} else {
					map.put(businessNumber, 1);
				}
			});
			
			List<String> numbers = new ArrayList<>();
			for(Map.Entry<String, Integer> entry : map.entrySet()) {
				if(entry.getValue() > 1) {
					numbers.add(entry.getKey());
				}
			}
			
			addErrorMessage(dataEntity,
					String.format(ResManager.loadKDString("业务对象编码重复：%s。",
							"OrgMapRelationSaveValidator_4", "taxc-tctb-opplugin"),
							StringUtil.join(numbers, ",")));
			return false;
		}
		
		// If the query returns one number twice, the first record is kept.
		Map<String, DynamicObject> busObjectMap = businessNumberCol.stream().collect(
				Collectors.toMap(k->k.getString("number"), v->v,(v1, v2) -> v1));
		
		// 把业务对象转换为内码id
		DynamicObject dbBusObject = null;
		for(DynamicObject busObject : busObjectSubCol) {
			dbBusObject = busObjectMap.get(busObject.getString("businessnumber"));
			// Only rows whose businessid is empty are filled. Rows that already carry an id keep
			// their id and name.
			if(dbBusObject != null && !StringUtil.isNotEmpty(busObject.getString("businessid"))) {
				busObject.set("businessid", dbBusObject.get("id"));
				busObject.set("businessname", dbBusObject.get("name"));
			}
		}
		
		return true;
	}
}
