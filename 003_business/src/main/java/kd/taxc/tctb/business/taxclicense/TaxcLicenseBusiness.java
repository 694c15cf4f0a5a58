/*
 * Queries and validates records of "tctb_license_from", each linking an organization to a license
 * group. Licenses can be loaded by org or by id, and the checks cover in-progress apply bills and
 * missing unified social credit codes. The capacity rule is that applies minus cancels plus
 * licenses already used must not exceed the group total from LicenseGroupUtil.getTotalNumber. The
 * used count is the number of license records the Dao returns for the group.
 */
package kd.taxc.tctb.business.taxclicense;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.common.util.StringUtil;
import kd.taxc.license.LicenseGroupUtil;

public class TaxcLicenseBusiness {

	/***
	 * 根据组织id 查询权限授权对象tctb_license_from
	 *
	 * @param orgIds
	 * @return
	 */
	public static DynamicObject[] queryTaxcLicenseByOrgIds(List<Long> orgIds) {
		// Loads directly through BusinessDataServiceHelper rather than the Dao, using the same
		// field list as queryTaxLicenseByIds.
		return BusinessDataServiceHelper.load("tctb_license_from", "id,unifiedsocialcode,activeuserid,canceluserid,activedate,canceldate,password,group,licensestatus,orgid,ver", new QFilter[] { new QFilter("orgid", "in", orgIds) });
	}
	
	/***
	 * 根据id集合 查询权限授权对象tctb_license_from
	 * @param ids
	 * @return
	 */
	public static DynamicObject[] queryTaxLicenseByIds(List<Long> ids){
		return TaxcLicenseDao.queryTaxLicenseByIds(ids, "id,unifiedsocialcode,activeuserid,canceluserid,activedate,canceldate,password,group,licensestatus,orgid,ver", null);
	}
	
	/***
	 * 根据授权组id查询授权信息
	 * @param groupId 授权组id
	 * @return
	 */
	public static DynamicObject queryTaxLicenseGroupById(Long groupId){
		return TaxcLicenseDao.queryTaxLicenseGroupById(groupId);
	}

	/***
	 * 检查所选授权是否存在正在申请中的授权申请单
	 * @param licenseIds
	 * @return
	 */
	public static Optional<String> checkOnTheWay(List<Long> licenseIds) {

		// Any in-progress bill that references one of the ids makes the whole selection fail with
		// a single message.
		if(TaxcLicenseApplyDao.checkOnTheWayLicenseApply(licenseIds)) {
			return Optional.of(ResManager.loadKDString("所勾选的数据中包含了正在申请中的数据，请勿重复申请。", "TaxcLicenseBusiness_0", "taxc-tctb-business"));
		}
		return Optional.empty();
	}

	/***
	 * 检查统一社会信用代码是否有效，org必须有统一社会信用代码编码
	 * @param coll
	 * @return
	 */
	public static Optional<String> checkUnifiedsocialcode(DynamicObject[] coll) {
		List<Long> orgIds = new ArrayList<>(10);
		boolean involidOrg = false;
		for(DynamicObject obj : coll) {
			// A license without an org fails the whole selection at once, before the org service
			// is queried.
			if(obj.getDynamicObject("orgid") == null) {
				involidOrg = true;
				break;
			}
			orgIds.add(obj.getDynamicObject("orgid").getLong("id"));
		}

		if(involidOrg) {
			return Optional.of(ResManager.loadKDString("所选择的数据中，“统一社会信用代码”不能为空。请先在“纳税主体信息”中补全信息。", "TaxcLicenseBusiness_1", "taxc-tctb-business"));
		}

		// Queries the orgs in the CHN taxation system, with the same flag value that
		// TaxcLicenseApplyBusiness uses.
		TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIdsAndTaxationsysId(orgIds, TaxationsysMappingEnum.CHN.getId(), true);

		if(taxResult.isSuccess()) {
			if(taxResult != null ) {
				List<DynamicObject> orgs = taxResult.getData();
				List<DynamicObject> invalidOrgs = orgs.stream().filter(v->StringUtil.isEmpty(v.getString("unifiedsocialcode"))).collect(Collectors.toList());
				// Fails if any returned org has an empty code, or if the service returned a
				// different number of orgs than ids were sent.
				if(invalidOrgs.size()>0 || orgs.size() != orgIds.size()) {//部分无效
					return Optional.of(ResManager.loadKDString("所选择的数据中，“统一社会信用代码”不能为空。请先在“纳税主体信息”中补全信息。", "TaxcLicenseBusiness_1", "taxc-tctb-business"));
				}
			}else {
				return Optional.of(ResManager.loadKDString("所选择的数据中，“统一社会信用代码”不能为空。请先在“纳税主体信息”中补全信息。", "TaxcLicenseBusiness_1", "taxc-tctb-business"));
			}
		}else {
			// When the service reports failure, its own message is passed on to the caller.
			return Optional.of(taxResult.getMessage());
		}
		return Optional.empty();
	}


	/***
	 * 检查授权是否足够 调用前请保证申请数量大于注销数量
	 * @param groupId
	 * @param applyCount
	 * @param cancelCount
	 * @return
	 */
	public static Optional<String> checkLicenseEnough(Long groupId,int applyCount, int cancelCount) {
		// When the net change is zero or negative no capacity can be exceeded, so the check passes
		// without any query.
		if(applyCount <= cancelCount) {
			return Optional.empty();
		}
		int usedCount = getLicenseUsedCount(groupId);
		return checkLicenseEnough(groupId,applyCount,cancelCount,usedCount);
	}

	/***
	 * 检查授权是否足够 调用前请保证申请数量大于注销数量
	 * @param groupId
	 * @param applyCount
	 * @param cancelCount
	 * @param usedCount
	 * @return
	 */
	public static Optional<String> checkLicenseEnough(Long groupId,int applyCount, int cancelCount,int usedCount) {
		
		int totalCount =LicenseGroupUtil.getTotalNumber(String.valueOf(groupId));

		// Example: a total of 10, 8 used, 3 applies and 0 cancels gives 11, which is over 10, so
		// the message reports 2 available, 3 applies and 0 cancels.
		if( (applyCount-cancelCount+usedCount) > totalCount ) {
			return Optional.of(String.format(ResManager.loadKDString("操作失败，您当前可用的许可数量不足以授权申请单中的组织。\r\n 可用许可数量%1$s个,申请授权的组织%2$s个，申请注销的组织%3$s个。", "TaxcLicenseBusiness_2", "taxc-tctb-business"),
											 totalCount-usedCount,
											 applyCount,
											 cancelCount));
		}
		return Optional.empty();
	}
	
	/***
	 * 获取已使用的 授权植入的组织数量
	 * @param groupIds
	 * @return
	 */
	public static Map<Long,Integer> getLicenseUsedCount(List<Long> groupIds){
		Map<Long,Integer> licenseUsedMap = new HashMap<>(10);
		DynamicObject[] coll = TaxcLicenseDao.queryTaxLicenseByGroupIds(groupIds);
		// Groups the loaded licenses by group id; a group with no license records gets no map
		// entry, and callers default it to 0.
		Map<Long, List<DynamicObject>> groupMap = Stream.of(coll).collect(Collectors.groupingBy(obj->obj.getDynamicObject("group").getLong("id")));
		Long groupId = null;
		List<DynamicObject> licenses;
		for(Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
			groupId = entry.getKey();
			licenses = entry.getValue();
			// The used count is simply the number of license records returned for the group.
			licenseUsedMap.put(groupId, licenses.size());
		}
		return licenseUsedMap;
	}

	public static int getLicenseUsedCount(Long groupid) {
		// Computes the same count for one group, taken from the length of the array.
		DynamicObject[] taxLicense = TaxcLicenseDao.queryTaxLicenseByGroupId(groupid);
		return taxLicense.length;
	}

}
