/*
 * Loads tax main records (the entity named by TaxcMainConstant.ENTITYNAME) through
 * BusinessDataServiceHelper. Public finders each build a QFilter with a TaxcMainConstant helper
 * and pass it to one of four private loaders. Each loader turns a null filter into an always-true
 * "1 = 1" filter, then narrows by the taxationsys field: when the overseas-tax app parameter is
 * on, by the caller's taxation system id or ids if given; otherwise by the CHN id, whatever the
 * caller passed. The parameter is read again on every loader call. Separately, loadTaxVer returns
 * version records newest first, and loadTaxcMainByOrgIds loads base-info fields with no
 * taxation-system condition.
 */
package kd.taxc.tctb.business.taxcmain;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.bos.param.SystemParamDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 获取客户档案数据的DAO
 * */
public class TaxcMainDao {


	
	/**
	 * 根据组织id查询客户档案
	 * @param selectFiled	需要查询的字段
	 * @param orgId 组织id
	 */
	
	public static DynamicObject loadTaxcMainFormDBByOrgId(String selectFiled,Long orgId, Long taxationsysId) {
		// Returns one record through loadSingle; when the overseas feature is off, taxationsysId
		// is ignored and CHN is used instead.
		return loadOneTaxcMainByQfilter(selectFiled,TaxcMainConstant.taxOrgQFilter(orgId), taxationsysId);
	}
	
	public static DynamicObject loadTaxcMainFormDBByTaxpayer(String selectFiled,String taxpayer, Long taxationsysId) {
		return loadOneTaxcMainByQfilter(selectFiled,TaxcMainConstant.taxpayerQFilter(taxpayer), taxationsysId);
	}

	
	
	
	/**
	 * 根据组织名字查询客户档案
	 * @param selectFiled	需要查询的字段
	 * @param orgName 组织名字
	 */
	
	public static DynamicObject loadTaxcMainFormDBByOrgName(String selectFiled,String orgName, Long taxationsysId) {
		return loadOneTaxcMainByQfilter(selectFiled,TaxcMainConstant.orgNameQfillter(orgName), taxationsysId);
	}
	
	

	/**
	 * 根据组织编号查询客户档案
	 * @param selectFiled	需要查询的字段
	 * @param orgNum  组织编号
	 */
	
	public static DynamicObject loadTaxcMainFormDBByOrgNum(String selectFiled,String orgNum, Long taxationsysId) {
		return loadOneTaxcMainByQfilter(selectFiled,TaxcMainConstant.orgNumQFilter(orgNum), taxationsysId);
	}
	
	/**
	 * 根据客户资质查询客户档案
	 * @param selectFiled	需要查询的字段
	 * @param orgAttrId  客户资质
	 */
	
	public static DynamicObject[] loadTaxcMainFormDBByOrgAttrId(String selectFiled,Long orgAttrId, Long taxationsysId) {
		return loadTaxcMainByQfilter(selectFiled,TaxcMainConstant.orgattrQFilter(orgAttrId), taxationsysId);
	}
	

	/**
	 * 根据社会信用代码查询客户档案
	 * @param selectFiled	需要查询的字段
	 * @param unifiedsocialcode  社会信用代码
	 */
	
	public static DynamicObject loadTaxcMainFormDBByUnifiedsocialCode(String selectFiled,String unifiedsocialcode, Long taxationsysId) {
		return loadOneTaxcMainByQfilter(selectFiled,TaxcMainConstant.unifiedsocialcodeQFilter(unifiedsocialcode), taxationsysId);
	}
	
	/**
	 * 根据主管税务机关ID查询客户档案
	 * @param selectFiled	需要查询的字段
	 * @param taxofficeId 税务机关id
	 */
	public static DynamicObject[] loadTaxcMainFormDBByTaxOfficeId(String selectFiled,Long taxofficeId, Long taxationsysId) {
		return loadTaxcMainByQfilter(selectFiled,TaxcMainConstant.taxOfficeQFilter(taxofficeId), taxationsysId);
	}
	

	/**
	 * 根据组织Id查询客户档案
	 * @param selectFiled	需要查询的字段
	 * @param orgIds	组织id列表
	 */
	
	public static DynamicObject[] loadTaxcMainFormDBByOrgIds(String selectFiled,List<Long> orgIds, Long taxationsysId) {
		return loadTaxcMainByQfilter(selectFiled,TaxcMainConstant.taxOrgQFilter(orgIds), taxationsysId);
	}
	
	/**
	 * 根据组织Id和涉税事项类型查询客户档案
	 * @param selectFiled	需要查询的字段
	 * @param orgIds	组织id列表
	 */
	
	public static DynamicObject[] loadTaxcMainFormDBByOrgIds(String selectFiled,List<Long> orgIds, Long taxationsysId, Long categoryId) {
		// A null or zero categoryId makes buildCategoryQfilter return null, and that null is what
		// gets ANDed onto the org filter here.
		return loadTaxcMainByQfilter(selectFiled,TaxcMainConstant.taxOrgQFilter(orgIds).and(buildCategoryQfilter(categoryId)), taxationsysId);
	}
	
	/**
	 * 根据组织Id和涉税事项类型查询客户档案
	 * @param selectFiled	需要查询的字段
	 * @param orgIds	组织id列表
	 */
	
	public static DynamicObject[] loadTaxcMainFormDBByOrgIds(String selectFiled,List<Long> orgIds, List<Long> taxationsysIds, List<Long> categoryIds) {
		// In overseas mode, a null or empty taxationsysIds list adds no taxationsys condition, so
		// records of every system match.
		return loadTaxcMainByQfilter(selectFiled,TaxcMainConstant.taxOrgQFilter(orgIds).and(buildCategoryQfilter(categoryIds)), taxationsysIds);
	}

	/**
	 * 根据组织Id查询客户档案
	 * @param selectFiled	需要查询的字段
	 * @param orgIds	组织id列表
	 */
	
	public static DynamicObject[] loadTaxcMainFormDBByOrgIds(String selectFiled,List<Long> orgIds, Long taxationsysId, boolean isIncludeTaxationsys) {
		// With isIncludeTaxationsys false the given system is excluded rather than required, e.g.
		// in overseas mode with id 5 the condition becomes taxationsys != 5.
		return loadTaxcMainByQfilter(selectFiled,TaxcMainConstant.taxOrgQFilter(orgIds), taxationsysId, isIncludeTaxationsys);
	}
	
	

	/**
	 * 根据组织编码查询客户档案
	 * @param selectFiled	需要查询的字段
	 * @param orgNums	组织编码列表
	 */
	
	public static DynamicObject[] loadTaxcMainFormDBByOrgNums(String selectFiled,List<String> orgNums, Long taxationsysId) {
		return loadTaxcMainByQfilter(selectFiled,TaxcMainConstant.orgNumQFilter(orgNums), taxationsysId);
	}
	
	
	/**
	 * 根据客户资质查询客户档案
	 * @param selectFiled	需要查询的字段
	 * @param orgAttrIds	客户资质列表
	 */
	
	public static DynamicObject[] loadTaxcMainFormDBByOrgAttrIds(String selectFiled,List<Long> orgAttrIds, Long taxationsysId) {
		return loadTaxcMainByQfilter(selectFiled,TaxcMainConstant.orgattrQFilter(orgAttrIds), taxationsysId);
	}
	
	/**
	 * 根据组织Id和客户资质查询客户档案
	 * @param selectFiled	需要查询的字段
	 * @param orgIds	组织id列表，为空时只按客户资质查询
	 * @param orgAttrIds	客户资质列表
	 */
	
	public static DynamicObject[] loadTaxcMainFormDBByOrgAttrIds(String selectFiled,List<Long> orgIds,List<Long> orgAttrIds, Long taxationsysId) {
		// A null or empty orgIds list falls through to the attribute-only query, so all orgs
		// holding the attributes are returned.
		if(CollectionUtils.isNotEmpty(orgIds)) {
			return loadTaxcMainByQfilter(selectFiled,TaxcMainConstant.taxOrgQFilter(orgIds).and(TaxcMainConstant.orgattrQFilter(orgAttrIds)), taxationsysId);
		}else {
			return loadTaxcMainByQfilter(selectFiled,TaxcMainConstant.orgattrQFilter(orgAttrIds), taxationsysId);
		}
	}
	


	
	/**
	 * 根据社会信用代码查询客户档案
	 * @param selectFiled	需要查询的字段
	 * @param unifiedsocialcodes	社会信用代码列表
	 */
	public static DynamicObject[] loadTaxcMainFormDBByUnifiedsocialCodes(String selectFiled,List<String> unifiedsocialcodes, Long taxationsysId) {
		return loadTaxcMainByQfilter(selectFiled,TaxcMainConstant.unifiedsocialcodeQFilter(unifiedsocialcodes), taxationsysId);
	}
	
	/**
	 * 根据税务机关代码查询客户档案
	 * @param selectFiled	需要查询的字段
	 * @param taxofficeIds	税务机关代码列表
	 */
	
	public static DynamicObject[] loadTaxcMainFormDBByTaxOfficeIds(String selectFiled,List<Long> taxofficeIds, Long taxationsysId) {
		return loadTaxcMainByQfilter(selectFiled,TaxcMainConstant.taxOfficeQFilter(taxofficeIds), taxationsysId);
	}
	
	/**
	 * 按税收制度查询全部客户档案
	 * @param selectFiled	需要查询的字段
	 */
	
	public static DynamicObject[] loadTaxcMainFormDB(String selectFiled,Long taxationsysId) {
		// The null filter becomes "1 = 1" in the loader, so the only condition left is the
		// taxationsys one.
		return loadTaxcMainByQfilter(selectFiled,null, taxationsysId);
	}
	
	/**
	 * 按税收制度和涉税事项类型查询客户档案
	 * @param selectFiled	需要查询的字段
	 * @param categoryId	涉税事项类型id
	 */
	
	public static DynamicObject[] loadTaxcMainFormDB(String selectFiled,Long taxationsysId, Long categoryId) {
		// For a null or zero categoryId the category filter is null, so this behaves like the
		// two-argument overload above.
		return loadTaxcMainByQfilter(selectFiled,buildCategoryQfilter(categoryId), taxationsysId);
	}
	
	/**
	 * 按税收制度查询客户档案，可选择包含或排除该税收制度
	 * @param selectFiled	需要查询的字段
	 */
	
	public static DynamicObject[] loadTaxcMainFormDB(String selectFiled,Long taxationsysId, boolean isIncludeTaxationsys) {
		return loadTaxcMainByQfilter(selectFiled,null, taxationsysId, isIncludeTaxationsys);
	}
	
	private static DynamicObject[] loadTaxcMainByQfilter(String selectFields,QFilter qfilter,Long taxationsysId) {
		if(null == qfilter) {
			// The always-true filter gives the taxationsys condition below a base to AND onto.
			qfilter = new QFilter("1", "=", 1);
		}
		// Example: with the feature on and taxationsysId 5, taxationsys = 5 is added; with the
		// feature on and a null id, nothing is added and every system matches.
		if(isOverseasTaxOrg()){
			if (taxationsysId != null){
				qfilter = qfilter.and(new QFilter("taxationsys", "=", taxationsysId));
			}
		}else{
			// With the feature off, a call passing 5 still filters on the CHN id, so domestic-only
			// setups see only CHN records.
			qfilter = qfilter.and(new QFilter("taxationsys", "=", TaxationsysMappingEnum.CHN.getId()));
		}
		return BusinessDataServiceHelper.load(TaxcMainConstant.ENTITYNAME,selectFields,new QFilter[] {qfilter});
	}

	private static DynamicObject[] loadTaxcMainByQfilter(String selectFields,QFilter qfilter, List<Long> taxationsysIds) {
		if(null == qfilter) {
			qfilter = new QFilter("1", "=", 1);
		}
		if(isOverseasTaxOrg()){
			if (CollectionUtils.isNotEmpty(taxationsysIds)) {
				// Uses "in" so records of any listed system match.
				qfilter = qfilter.and(new QFilter("taxationsys", "in", taxationsysIds));
			}
		}else{
			qfilter = qfilter.and(new QFilter("taxationsys", "=", TaxationsysMappingEnum.CHN.getId()));
		}
		return BusinessDataServiceHelper.load(TaxcMainConstant.ENTITYNAME,selectFields,new QFilter[] {qfilter});
	}

	private static QFilter buildCategoryQfilter(Long categoryId) {
		if (categoryId != null && categoryId != 0) {
			// Requires a hwsentryentity row whose tax type equals categoryId, combined with the
			// enable flag "1".
			return new QFilter("hwsentryentity.hwstaxtype", "=", categoryId).and("hwsentryentity.hwsenable", "=", "1");
		}

		// Null means no category restriction; the loaders only turn a null into "1 = 1" when it is
		// passed as their whole filter.
		return null;
	}

	private static QFilter buildCategoryQfilter(List<Long> categoryIds) {
		if (CollectionUtils.isNotEmpty(categoryIds)) {
			return new QFilter("hwsentryentity.hwstaxtype", "in", categoryIds).and("hwsentryentity.hwsenable", "=", "1");
		}

		return null;
	}
	
	private static DynamicObject[] loadTaxcMainByQfilter(String selectFields,QFilter qfilter, Long taxationsysId, boolean isIncludeTaxationsys){
		if(null == qfilter) {
			qfilter = new QFilter("1", "=", 1);
		}
		if(isOverseasTaxOrg()){
			if (taxationsysId != null){
				if (isIncludeTaxationsys) {
					qfilter = qfilter.and(new QFilter("taxationsys", "=", taxationsysId));
				} else {
					// In overseas mode with a null taxationsysId, neither branch runs, so the
					// include flag has no effect.
					qfilter = qfilter.and(new QFilter("taxationsys", "!=", taxationsysId));
				}
			}
		}else if (isIncludeTaxationsys) {
			qfilter = qfilter.and(new QFilter("taxationsys", "=", TaxationsysMappingEnum.CHN.getId()));
		} else {
			// With the feature off and isIncludeTaxationsys false, every record whose system is
			// not CHN is returned.
			qfilter = qfilter.and(new QFilter("taxationsys", "!=", TaxationsysMappingEnum.CHN.getId()));
		}
		return BusinessDataServiceHelper.load(TaxcMainConstant.ENTITYNAME,selectFields,new QFilter[] {qfilter});
	}
	
	
	
	private static DynamicObject loadOneTaxcMainByQfilter(String selectFields,QFilter qfilter,Long taxationsysId) {
		if(null == qfilter) {
			qfilter = new QFilter("1", "=", 1);
		}
		if(isOverseasTaxOrg()){
			if (taxationsysId != null){
				qfilter = qfilter.and(new QFilter("taxationsys", "=", taxationsysId));
			}
		}else{
			qfilter = qfilter.and(new QFilter("taxationsys", "=", TaxationsysMappingEnum.CHN.getId()));
		}
		// Same filter rules as the array loader, but fetches a single record through loadSingle.
		return BusinessDataServiceHelper.loadSingle(TaxcMainConstant.ENTITYNAME,selectFields,new QFilter[] {qfilter});
	}
	
	/**
	 * 判断是否启用跨境税组织
	 */
	public static boolean isOverseasTaxOrg(){
		boolean isEnable = false;
		// Reads the "enableoverseastax" parameter of the "tctb" app at the root org; a null result
		// or null data leaves the flag false.
		TaxResult<Object> appParameter = SystemParamDataServiceHelper.getAppParameter("tctb", "enableoverseastax", OrgUnitServiceHelper.getRootOrgId());
		if(appParameter != null && appParameter.getData() != null){
			isEnable = (Boolean) appParameter.getData();
		}
		return isEnable;
	}


	/**
	 * 根据组织ID和税种查询版本记录
	 *
	 * @param orgId 组织id
	 * @param tax 税种
	 */
	public static DynamicObject[] loadTaxVer(final Long orgId, final String tax) {
		String entityName = "tctb_tax_ver_normal";
		String selectProperties = "id,modifydate,modifier,org,taxtype,ver,entryentity,entryentity.seq,entryentity.modifycontexbeforecode,entryentity.modifycontexaftercode,entryentity.modifycontexttitleysjbs,entryentity.modifycontexafter,entryentity.modifycontexbefore,entryentity.modifycontexttitle";
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and("taxtype", "=", tax);
		// The query is already ordered by modifydate descending; the result is sorted again in
		// memory below.
		DynamicObject[] dyns = BusinessDataServiceHelper.load(entityName, selectProperties, new QFilter[]{filter}, "modifydate desc");
		// The returned array is newest first, with records lacking modifydate at the end.
		return sortByModifyerDesc(dyns);
	}

	/**
	 * taxverNormalDyns must be non-null, since Arrays.asList rejects a null array.
	 */
	public static DynamicObject[] sortByModifyerDesc(DynamicObject[] taxverNormalDyns) {
		Comparator<DynamicObject> comparetor = (new Comparator<DynamicObject>() {
			@Override
			public int compare(final DynamicObject o1, final DynamicObject o2) {
				Date d1 = o1.getDate("modifydate");
				Date d2 = o2.getDate("modifydate");
				// Two missing dates compare equal, so their relative order is left to the sort.
				if (d1 == null && d2 == null) {
					return 0;
				}
				// A missing date counts as earlier than any real date, so in ascending order it
				// goes first and after the reverse it goes last.
				if (d1 == null) {
					return -1;
				}
				if (d2 == null) {
					return 1;
				}
				// Example: input [later, null, earlier] sorts ascending to [null, earlier, later]
				// and reverses to [later, earlier, null].
				return d1.compareTo(d2);
			}
		});
		// Arrays.asList is backed by the input array, so the sort and reverse also reorder the
		// caller's array in place.
		List<DynamicObject> list = Arrays.asList(taxverNormalDyns);
		Collections.sort(list, comparetor);
		//按修改时间倒序
		Collections.reverse(list);
		// Copies the reordered list into a new array for the caller.
		return list.toArray(new DynamicObject[0]);
	}

	/**
	 * 根据组织ID获取客户档案
	 *
	 * @param orgIds 组织ID，为空时查询全部
	 * @return 客户档案基础信息
	 */
	public static DynamicObject[] loadTaxcMainByOrgIds(List<Long> orgIds) {
		// The always-true base lets a null or empty orgIds load every record.
		QFilter filter = new QFilter("1", "=", 1);
		if (orgIds != null && orgIds.size() > 0) {
			filter.and("taxorg.org.id", "in", orgIds);
		}
		// Unlike the finders above, no taxationsys condition is applied here, so records of every
		// taxation system come back.
		return BusinessDataServiceHelper.load(TaxcMainConstant.ENTITYNAME, TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, new QFilter[]{filter});
	}
}
