/*
 * Validates license apply bills and then applies them to license records and tax organizations.
 * checkUnifiedsocialcode and checkOnTheWay return a message per bill id, where an empty Optional
 * means the bill passes. checkLicenseEnough returns the first capacity failure across license
 * groups. After validation, syncUpdateTaxLicense stamps each referenced license with activation or
 * cancellation data and saves them in one batch, and syncUpdateTaxOrg pushes the matching status
 * to the organization service. An entry status of "A" means apply and turns into license/org
 * status "B"; any other entry status means cancel and turns into "C".
 */
package kd.taxc.tctb.business.taxclicense;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.common.util.StringUtil;
import kd.taxc.license.LicenseGroupUtil;

/***
 * 功能授权申请 业务类
 */
public class TaxcLicenseApplyBusiness {

	/**
	 * Used only by updateLicenceStatus to record failures of the remote organization call.
	 */
	private static Log logger = LogFactory.getLog(TaxcLicenseApplyBusiness.class);

	/***
	 * 根据id集合 查询授权申请表对象
	 * @param ids
	 * @return
	 */
	public static DynamicObject[] queryTaxLicenseApplyByIds(List<Long> ids) {
		// Loads the header fields plus every entry field the validators and sync methods read,
		// newest bill number first.
		return TaxcLicenseApplyDao.queryTaxLicenseApplyByIds(ids,"id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,entryentity,entryentity.seq,entryentity.org,entryentity.unifiedsocialcode,entryentity.group,entryentity.applystatus,entryentity.entrymodifier,entryentity.entrymodifydate,entryentity.licenseid","billno desc");
	}

	/***
	 * 获取正在申请中的功能授权
	 *
	 * @param licenseIds
	 * @return
	 */
	public static DynamicObject[] queryOnTheWayLicenseApply(List<Long> licenseIds) {
		// Uses the same field list without ordering; which bills count as in progress is decided
		// by TaxcLicenseApplyDao.
		return TaxcLicenseApplyDao.queryOnTheWayLicenseApply(licenseIds,"id,billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,entryentity,entryentity.seq,entryentity.org,entryentity.unifiedsocialcode,entryentity.group,entryentity.applystatus,entryentity.entrymodifier,entryentity.entrymodifydate,entryentity.licenseid");
	}
	
	/***
	 * 获取数据对象以id分组
	 * @param orgIds
	 * @return
	 */
	public static Map<Long, DynamicObject> getOrgMap(List<Long> orgIds) {
		// If the query fails, this empty map is returned, and lookups by callers then yield null.
		Map<Long, DynamicObject> orgMap = new HashMap<>(10);
		TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIdsAndTaxationsysId(orgIds, TaxationsysMappingEnum.CHN.getId(), true);
		if(taxResult != null && taxResult.isSuccess()) {
			List<DynamicObject> orgs = taxResult.getData();
			// Collectors.toMap throws IllegalStateException if the same org id appears twice in
			// the service result.
			orgMap = orgs.stream().collect(Collectors.toMap(k -> k.getLong("id"), v->v));
		}
		return orgMap;
	}

	/***
	 * 检查：申请的组织，统一社会信用代码是否完整
	 *
	 * @param colls
	 * @return
	 */
	public static Map<Long,Optional<String>> checkUnifiedsocialcode(List<DynamicObject> colls) {
		// Collects the org id of every entry of every bill, so a single query covers all bills.
		List<Long> orgIds = colls.stream().flatMap(obj->obj.getDynamicObjectCollection("entryentity").stream()).map(entry->entry.getDynamicObject("org").getLong("id")).collect(Collectors.toList());

		TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIdsAndTaxationsysId(orgIds, TaxationsysMappingEnum.CHN.getId(), true);
		Map<Long,Optional<String>> result = new HashMap<>(10);
		if(taxResult != null && taxResult.isSuccess()) {
			List<DynamicObject> orgs = taxResult.getData();
			// Only orgs with a non-empty unifiedsocialcode enter this map, so an org with an empty
			// code and an org the service did not return are rejected the same way.
			Map<Long,DynamicObject> validOrgMap = orgs.stream().filter(v-> StringUtil.isNotEmpty(v.getString("unifiedsocialcode"))).collect(Collectors.toMap(k -> k.getLong("id"), v->v));
			DynamicObjectCollection entries = null;
			for(DynamicObject obj : colls) {
				entries = obj.getDynamicObjectCollection("entryentity");
				// Each bill starts as passing. The first entry whose org is not in validOrgMap
				// replaces the result with the message and stops the scan of that bill. Example:
				// bill 1 has entries for org 10 (code present) and org 11 (code empty), so bill 1
				// maps to the message.
				result.put(obj.getLong("id"), Optional.empty());
				for(DynamicObject entry : entries) {
					Long orgid = entry.getDynamicObject("org").getLong("id");
					if(!validOrgMap.containsKey(orgid)) {
						result.put(obj.getLong("id"), Optional.of(ResManager.loadKDString("所选择的数据中，“统一社会信用代码”不能为空。请先在“纳税主体信息”中补全信息。", "TaxcLicenseApplyBusiness_1", "taxc-tctb-business")));
						break;
					}
				}

			}
		}

		// When the org query fails or returns no data, every bill is marked as failing rather than
		// passing.
		if(taxResult == null || !taxResult.isSuccess() || taxResult.getData() == null) {
			for(DynamicObject obj : colls) {
				result.put(obj.getLong("id"), Optional.of(ResManager.loadKDString("所选择的数据中，“统一社会信用代码”不能为空。请先在“纳税主体信息”中补全信息。", "TaxcLicenseApplyBusiness_1", "taxc-tctb-business")));
			}
		}
		return result;
	}

	/***
	 * 检查：申请的组织，不能是正在申请中的
	 *
	 * @param colls
	 * @return
	 */
	public static Map<Long,Optional<String>> checkOnTheWay(List<DynamicObject> colls) {
		// Holds the ids of the bills passed in, so that bills loaded from the database that are
		// already in the list are not added twice.
		Map<Long, DynamicObject> map = colls.stream().collect(Collectors.toMap(k->k.getLong("id"),v->v));
		List<Long> licenseIds = colls.stream().flatMap(obj->obj.getDynamicObjectCollection("entryentity").stream()).map(entry->entry.getLong("licenseid")).collect(Collectors.toList());
		DynamicObject[] dbColls = queryOnTheWayLicenseApply(licenseIds);
		// Keeps only in-progress bills from the database that are not among the passed bills.
		List<DynamicObject> uniqueDbColls = Stream.of(dbColls).filter(obj->!map.containsKey(obj.getLong("id"))).collect(Collectors.toList());
		// colls is modified in place: after the call, the caller's list also holds the loaded
		// bills, and the result has an entry for each of them.
		colls.addAll(uniqueDbColls);
		// Groups all entries, both passed and loaded, by license id; a group with more than one
		// entry means the same license is in more than one entry. Example: passed bill 1 and
		// stored bill 2 both reference license 7, so both bills get the message.
		Map<Long, List<DynamicObject>> groupMap = colls.stream().flatMap(obj->obj.getDynamicObjectCollection("entryentity").stream()).collect(Collectors.groupingBy(obj->obj.getLong("licenseid")));
		Map<Long,Optional<String>> result = new HashMap<>(10);
		DynamicObjectCollection entries = null;
		for(DynamicObject obj : colls) {
			entries = obj.getDynamicObjectCollection("entryentity");
			result.put(obj.getLong("id"), Optional.empty());

			for(DynamicObject entry : entries) {
				List<DynamicObject> values = groupMap.get(entry.getLong("licenseid"));
				if( values != null && values.size()>1) {
					result.put(obj.getLong("id"), Optional.of(ResManager.loadKDString("所勾选的数据中包含了正在申请中的数据，请勿重复申请。", "TaxcLicenseApplyBusiness_2", "taxc-tctb-business")));
					break;
				}
			}
		}
		return result;
	}

	/***
	 * 检测：权限授权是否足够
	 * @param coll
	 */
	public static Optional<String> checkLicenseEnough(DynamicObject[] coll) {
		Stream<DynamicObject> entryStream = Stream.of(coll).flatMap(obj->obj.getDynamicObjectCollection("entryentity").stream());
		// Groups entries by license group, because capacity is counted per group.
		Map<Long, List<DynamicObject>> groupMap = entryStream.collect(Collectors.groupingBy(obj->obj.getDynamicObject("group").getLong("id")));
		List<Long> groupIds = new ArrayList<>(10);
		for(Entry<Long, List<DynamicObject>> entry : groupMap.entrySet() ) {
			groupIds.add( entry.getKey());
		}
		// Looks up the licenses already in use for all groups in one query; a group with no
		// licenses defaults to 0 below.
		Map<Long,Integer> licenseUsedMap = TaxcLicenseBusiness.getLicenseUsedCount(groupIds);
		Map<String, List<DynamicObject>> applyStatusMap = null;
		int applyCount = 0;
		int cancelCount = 0;
		Long groupId = null;
		int usedCount = 0;
		for(Entry<Long, List<DynamicObject>> entry : groupMap.entrySet() ) {
			groupId = entry.getKey();
			// Counts "A" entries as applications and "B" entries as cancellations; any other
			// status value falls into neither count.
			applyStatusMap = entry.getValue().stream().collect(Collectors.groupingBy(obj->obj.getString("applystatus")));
			applyCount = applyStatusMap.getOrDefault("A", new ArrayList<>(1)).size();
			cancelCount = applyStatusMap.getOrDefault("B", new ArrayList<>(1)).size();
			usedCount = licenseUsedMap.getOrDefault(groupId, 0);
			// Returns the first group that fails. groupingBy builds a HashMap, so when several
			// groups fail, which one is reported is not fixed. Example: 3 applies, 1 cancel and 8
			// used against a total of 10 gives 10, which is not over the total, so the group
			// passes.
			Optional<String> result = TaxcLicenseBusiness.checkLicenseEnough(groupId, applyCount, cancelCount,usedCount);
			if(result.isPresent()) {
				return result;
			}
		}
		return Optional.empty();
	}
	
	/***
	 * 更新授权
	 * 1.更新状态
	 * 2.更新操作人
	 * 3.更新操作日期
	 * @param objs
	 */
	public static void syncUpdateTaxLicense(DynamicObject[] objs) {
		// Nothing is loaded or saved for a null or empty array.
		if(ObjectUtils.isEmpty(objs)) {
			return;
		}
		//收集orgid 以及 licenseid
		List<Long> orgIds = new ArrayList<>(10);
		List<Long> licenseIds = new ArrayList<>(10);
		
		// The first pass only gathers ids, so licenses and orgs are fetched in two batch queries
		// instead of one query per entry.
		Stream.of(objs).flatMap(obj->obj.getDynamicObjectCollection("entryentity").stream())
				.forEach(entry -> {
					orgIds.add(entry.getDynamicObject("org").getLong("id"));
					licenseIds.add(entry.getLong("licenseid"));
		});

		
		DynamicObject[] taxLicenses = TaxcLicenseBusiness.queryTaxLicenseByIds(licenseIds);
		Map<Long, DynamicObject> taxLicenseMap = Stream.of(taxLicenses).collect(Collectors.toMap(k->k.getLong("id"), v->v));
		
		Map<Long, DynamicObject> orgMap = getOrgMap(orgIds);

		List<DynamicObject> saveList = new ArrayList<>(10);
		// The second pass applies each entry to its license. Entries that share a license id
		// modify the same object, and the last entry wins.
		Stream.of(objs).flatMap(obj->obj.getDynamicObjectCollection("entryentity").stream())
				.forEach(entry -> {
			DynamicObject taxLicense= taxLicenseMap.get(entry.getLong("licenseid"));
			DynamicObject org = orgMap.get(entry.getDynamicObject("org").getLong("id"));
			updateLicense(taxLicense, entry, org);
			saveList.add(taxLicense);
		});

		//保存 对象
		if(saveList.size()>0) {
			// All modified licenses are saved in one call.
			SaveServiceHelper.save(saveList.toArray(new DynamicObject[saveList.size()]));
		}
		

	}

	private static void updateLicense(DynamicObject taxLicense, DynamicObject entry, DynamicObject org) {

		// Leaves the license untouched when the license, the entry or the org could not be
		// resolved.
		if(taxLicense == null || entry == null || org == null) {
			return ;
		}

		String applyStatus = entry.getString("applystatus");
		// The group id, as a string, is passed into the password generation.
		Long groupId = taxLicense.getDynamicObject("group").getLong("id");
		//申请 激活
		if("A".equalsIgnoreCase(applyStatus)){
			taxLicense.set("unifiedsocialcode", org.get("unifiedsocialcode"));
			taxLicense.set("licensestatus", "B");
			taxLicense.set("activeuserid", RequestContext.get().getCurrUserId());
			taxLicense.set("activedate", new Date());
			// The password is regenerated from the license object and group id on each activation.
			taxLicense.set("password", LicenseGroupUtil.password(taxLicense,String.valueOf(groupId)));
		}else{ //注销
			taxLicense.set("canceluserid", RequestContext.get().getCurrUserId());
			taxLicense.set("canceldate", new Date());
			taxLicense.set("licensestatus","C");
			// Cancellation also regenerates the password, after status "C" has been set on the
			// object.
			taxLicense.set("password", LicenseGroupUtil.password(taxLicense,String.valueOf(groupId)));
		}
	}

	/***
	 * 更新组织的授权状态
	 * @param objs
	 */
	public static void syncUpdateTaxOrg(DynamicObject[] objs) {
		if(ObjectUtils.isEmpty(objs)) {
			return;
		}
		// The stream is consumed once by the forEach below.
		Stream<DynamicObject> entryStream = Stream.of(objs).flatMap(obj->obj.getDynamicObjectCollection("entryentity").stream());
		
		List<Long> applyOrgIds = new ArrayList<>(10);
		List<Long> cancelOrgIds = new ArrayList<>(10);

		entryStream.forEach(entry -> {
			// Uses the same "A"-versus-everything-else split as updateLicense, so org and license
			// statuses stay aligned.
			if( "A".equalsIgnoreCase(entry.getString("applystatus")) ) {
				applyOrgIds.add(entry.getDynamicObject("org").getLong("id"));
			}else {
				cancelOrgIds.add(entry.getDynamicObject("org").getLong("id"));
			}
		});
		
		if(applyOrgIds.size()>0) {
			// Apply orgs get status "B" and cancel orgs get "C", the same codes that updateLicense
			// writes to the licenses.
			updateLicenceStatus(applyOrgIds,"B");
		}
		if(cancelOrgIds.size()>0) {
			updateLicenceStatus(cancelOrgIds,"C");
		}
	}
	
	/***
	 * 调用组织服务更新组织授权状态
	 * @param orgids
	 * @param accessStatus
	 */
	private static void updateLicenceStatus(List<Long> orgids,String accessStatus) {
		try {
			// Remote call to the updateLicenceStatus method of the TaxOrgUpdateService, passing
			// the org id list and the status code as its arguments.
			DispatchServiceHelper.invokeBizService("bamp", "bastax", "TaxOrgUpdateService",
			    "updateLicenceStatus",	new Object[] {orgids,accessStatus});
		}catch(Exception e) {
			// Failures are only logged. The caller continues, and licenses already saved by
			// syncUpdateTaxLicense stay saved.
			logger.error(e.getMessage());
		}
		
	}
}
