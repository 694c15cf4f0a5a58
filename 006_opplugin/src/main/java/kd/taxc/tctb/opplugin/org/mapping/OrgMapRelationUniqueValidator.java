/*
 * Rejects a bill with a fatal error when one of its entry rows shares a business number with a row
 * of another bill in the same group, and the two rows overlap in dates and tax category. It builds
 * a per-group list from the batch bills plus the stored relations of those groups. A stored copy
 * of a bill already in the batch is dropped, so the in-memory version is the one compared. In
 * change-bill mode, the bills from BillTransferService.reserveSrcBill replace the batch bills,
 * both in that list and as the bill checked, matched by sourcebillid.
 */
package kd.taxc.tctb.opplugin.org.mapping;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.business.changemodel.service.impl.BillTransferService;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.orgmap.OrgMapRelationBusiness;

/**
 * 税务组织映射关系唯一性校验
 */
public class OrgMapRelationUniqueValidator extends AbstractValidator {
	@Override
	public void validate() {
		List<DynamicObject> objects = Arrays.stream(dataEntities).map(v->v.getDataEntity()).collect(Collectors.toList());
		Map<Long, DynamicObject> sourceBillMap = null;
		Map<Long, List<DynamicObject>> orgMapingMap = null;
		if (isChangeBill()) {
			// 改单模式
			BillTransferService billTransferService = new BillTransferService();

			// Each change bill later finds its own entry here by its sourcebillid, keyed by the id
			// of the returned bill.
			DynamicObject[] srcBills = billTransferService.reserveSrcBill(objects.toArray(new DynamicObject[objects.size()]));
			
			sourceBillMap = Arrays.stream(srcBills).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
			orgMapingMap = getOrgMapingMap(Lists.newArrayList(srcBills));
		} else {
			orgMapingMap = getOrgMapingMap(objects);
		}

		DynamicObject currentObj = null;

		for (ExtendedDataEntity dataEntity : dataEntities) {
			currentObj = dataEntity.getDataEntity();
			if (isChangeBill() && sourceBillMap != null) {
				// The returned source bill, not the change bill, supplies the group, use org and
				// entries that are checked.
				currentObj = sourceBillMap.get(currentObj.getLong("sourcebillid"));
			}
			// 校验业务对象和税务组织是否存在重复对应
			checkTaxOrgBusObjectDuplicate(currentObj, dataEntity, orgMapingMap);
		}
	}

	protected Map<Long, List<DynamicObject>> getOrgMapingMap(List<DynamicObject> objects) {
		// 从单据获取所有组别信息
		List<Long> groupIds = new ArrayList<Long>(10);
		DynamicObject group = null;
		List<DynamicObject> colls = new ArrayList<DynamicObject>(10);
		Map<Long, DynamicObject> map = new HashMap<Long, DynamicObject>(10);
		for (DynamicObject currentObj : objects) {
			group = currentObj.getDynamicObject("group");
			// A bill with no group is neither grouped nor compared as another bill's counterpart.
			if (group == null) {
				continue;
			}
			groupIds.add(group.getLong("id"));
			colls.add(currentObj);
			
			// Ids of batch bills, used below to filter out their stored copies so edits are not
			// compared against their old state.
			map.put(currentObj.getLong("id"), currentObj);
		}

		Map<Long, List<DynamicObject>> orgMapingMap = new HashMap<Long, List<DynamicObject>>(10);
		if (groupIds.size() > 0) {
			// 获取表里存在该映射对象的
			DynamicObject[] collections = OrgMapRelationBusiness.queryOrgMapRelationByGroupIds(groupIds);
			
			// 过滤掉当前单据中已有的数据
			List<DynamicObject> uniqueDbColls = Stream.of(collections).filter(
					obj -> !map.containsKey(obj.getLong("id"))).collect(Collectors.toList());
			colls.addAll(uniqueDbColls);
			
			// colls 中有数据库中存在的数据，也有用户此时编辑中的数据
			colls.forEach(v -> {
				// Grouped by group id, so only bills in the same group are compared.
				Long groupId = v.getLong("group.id");
				if (!orgMapingMap.containsKey(groupId)) {
					orgMapingMap.put(groupId, new ArrayList<DynamicObject>(10));
				}
				orgMapingMap.get(groupId).add(v);
			});
		}
		return orgMapingMap;
	}
	
	protected void checkTaxOrgBusObjectDuplicate(DynamicObject currentObj, ExtendedDataEntity dataEntity,
			Map<Long, List<DynamicObject>> orgMapingMap) {
		Long groupId = currentObj.getLong("group.id");
		List<DynamicObject> coll = orgMapingMap.get(groupId);
		if (coll == null || coll.size() == 0) {
			return;
		}

		// 获取映射关系中与当前单据不是同一单据的对象
		List<DynamicObject> orgRelations = coll.stream().filter(obj -> !(currentObj.getLong("id") == obj.getLong("id")))
				.collect(Collectors.toList());

		// The current org name becomes %1$s in the message. The other bill's org name is %2$s and
		// the business name is %3$s.
		String orgName = currentObj.getDynamicObject("useorg").getString("name");
		String businessNumber, businessName, oldBusinessNumber, taxType, oldTaxType = null;
		Date startDate = null, endDate = null, oldStartDate = null, oldEndDate = null;
		DynamicObjectCollection busObjectSubCol = currentObj.getDynamicObjectCollection("entryentity");
		for (DynamicObject currentBusObject : busObjectSubCol) {
			businessNumber = currentBusObject.getString("businessnumber");
			businessName = currentBusObject.getString("businessname");
			startDate = currentBusObject.getDate("startdate");
			endDate = currentBusObject.getDate("enddate");
			taxType = currentBusObject.getString("taxcategory");
			// Every row is compared with every row of every other bill in the group. Each
			// conflicting pair adds its own fatal error, so one row can yield several messages.
			for (DynamicObject relation : orgRelations) {
				for (DynamicObject busObject : relation.getDynamicObjectCollection("entryentity")) {
					oldBusinessNumber = busObject.getString("businessnumber");
					oldStartDate = busObject.getDate("startdate");
					oldEndDate = busObject.getDate("enddate");
					oldTaxType = busObject.getString("taxcategory");
					
					// Rows with different business numbers never conflict, whatever their dates or
					// tax types.
					if (!businessNumber.equals(oldBusinessNumber)) {
						continue;
					}
					
					boolean dateDuplicate = hasDateDuplicate(startDate, endDate, oldStartDate, oldEndDate);
					boolean taxTypeDuplicate = hasTaxTypeDuplicate(taxType, oldTaxType);

					if (dateDuplicate && taxTypeDuplicate) {
						String message = String.format(ResManager.loadKDString(
								"业务对象：%3$s在同一个有效期内且适用相同税种时，不能对应多个税务组织：%1$s,%2$s。",
								"OrgMapRelationSaveValidator_5", "taxc-tctb-opplugin"), orgName,
								relation.getString("useorg.name"), businessName);
						addFatalErrorMessage(dataEntity, message);
					}
				}
			}
		}
	}
	
	/**
	 * 判断日期是否重复
	 * <p>
	 * 注意：开始时间或者结束时间，可能为空
	 */
	protected boolean hasDateDuplicate(Date beginTime, Date endTime, Date startDate, Date endDate) {
		// Each bound is moved to the start of its day, so times within a day do not affect the
		// overlap.
		if (beginTime != null) {
			beginTime = DateUtils.getDayFirst(beginTime);
		}
		
		if (endTime != null) {
			endTime = DateUtils.getDayFirst(endTime);
		}
		
		if (startDate != null) {
			startDate = DateUtils.getDayFirst(startDate);
		}
		
		if (endDate != null) {
			endDate = DateUtils.getDayFirst(endDate);
		}
		
		// Any non-empty intersection from DateUtils counts as an overlap.
		Date[] date = DateUtils.getIntersectionDate(beginTime, endTime, startDate, endDate);
		if (date != null && date.length > 0) {
            return true;
        }
		return false;
	}

	/**
	 * 判读税种是否重复，任一方为空时视为重复
	 */
	protected boolean hasTaxTypeDuplicate(String taxType, String oldTaxType) {
		if (StringUtil.isEmpty(taxType) || StringUtil.isEmpty(oldTaxType)) {
			return true;
		}

		// Both values are comma-separated lists matched as exact strings with no trimming. For
		// example, "a,b" against "b,c" shares b and returns true, while "a" against "c" returns
		// false.
		String[] taxTypes = taxType.split(",");
		List<String> oldTaxTypes = Arrays.asList(oldTaxType.split(","));

		for (String value : taxTypes) {
			if (oldTaxTypes.contains(value)) {
				return true;
			}
		}
		return false;
	}

	private boolean isChangeBill() {
		// Mode is taken from the validator's entity key rather than from the bill entity type.
		return "tctb_xorgmaprelation".equals(getEntityKey());
	}
}
