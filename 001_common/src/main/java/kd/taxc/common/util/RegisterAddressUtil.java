/*
 * Works out a tax organization's filing methods, filing periods and filing deadlines from its tax
 * master record, its tax-type change records and the tax calendar. The list method loads the
 * record, gets the filing method codes from getApplyType, asks the tax calendar for each method's
 * deadline in the query month, and turns each deadline into a period map. A deadline lookup walks
 * the registered division up to province and city, then queries calendar rows by id, or by name if
 * none match, and builds the date from the month cell. monthMap is the only shared state: it is
 * filled once and only read after that. When the taxpayer flag is false, most missing-data cases
 * return null instead of throwing.
 */
package kd.taxc.common.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.common.address.AddressUtils;
import kd.taxc.enums.TaxTypeComboEnum;
import kd.taxc.enums.TaxTypeEndDateEnum;

// @formatter:off
public class RegisterAddressUtil {

    /**
     * 计划单列地区
     */
    public static final List<Long> PLAN_SINGLE_CITY_LIST = Lists.newArrayList(3135L, 407L, 2676L, 194L, 2530L, 3547L, 2232L, 142L, 124L);
    
    /**
     * 按月要求申报
     */
    private static final String METHODS_MONTH = "2";
    
    /**
     * 按季要求申报
     */
    private static final String METHODS_SEAON = "1";
	
    /**
     * 按年要求申报
     */
    private static final String METHODS_YEAR = "3";
    /**
     * 税务日历实体
     */
    private static final String ENTITY_CALENDAR = "tpo_tax_calendar";
    
    /**
     * Maps the month numbers 1 to 12 to the calendar's month column names. queryCalender uses it
     * to build the selected column, and getTaxCalenderDate uses it to reject any month without an
     * entry.
     */
    private static Map<Integer, String> monthMap = new HashMap<>();
    
    static {
    	monthMap.put(1, "january");
    	monthMap.put(2, "february");
    	monthMap.put(3, "march");
    	monthMap.put(4, "april");
    	monthMap.put(5, "may");
    	monthMap.put(6, "june");
    	monthMap.put(7, "july");
    	monthMap.put(8, "august");
    	monthMap.put(9, "september");
    	monthMap.put(10, "october");
    	monthMap.put(11, "november");
    	monthMap.put(12, "december");
	}
    
    
    /**
     * 计算增值税月度账期
     * @param orgid
     * @return
     */
    public static final Date findZZSMonthApplyEndDate(Object orgid){
        // Passes METHODS_MONTH as the filing method and METHODS_SEAON as the calendar tax type to
        // the three-argument overload, which queries with the current date.
        return findOrgApplyTypeTaxTypeEndDate(orgid, METHODS_MONTH, METHODS_SEAON);
    }
    
    /**
     * 获取申报期列表
     * @param orgid
     * @param taxType
     * @param date 查询日期 例如当前日期
     * @return 每个申报方式对应的申报期（taxlimit、startdate、enddate）
     */
    public static final List<Map<String,Object>> findOrgApplyTypeTaxTypeEndDate(Object orgid, String taxType,Date date){
        // orgid may be any object; it is turned into a long through its string form, so a
        // non-numeric value throws NumberFormatException.
        QFilter orgFilter = new QFilter("orgid","=",Long.parseLong(String.valueOf(orgid)));
        List<Map<String,Object>> mapList = new ArrayList<>(10);
        DynamicObject taxmain = BusinessDataServiceHelper.loadSingle(
                "tctb_tax_main",
        		"id,taxorg.istaxpayer,orgid,registeraddress,categoryentryentity,categoryentryentity.taxtype,categoryentryentity.deadline",new QFilter[] {orgFilter});
        // A missing master record always throws, whatever the taxpayer flag, because that flag is
        // only stored on this record.
        if(taxmain == null){
        	String orgname = OrgUtils.getOrgNameById(String.valueOf(orgid));
        	throw new KDBizException(String.format(ResManager.loadKDString("请在“基础设置>税务组织管理>纳税主体信息”中维护税务组织“%s”的信息。","RegisterAddressUtil_0","taxc-tctb-common",new Object[0]),
        					orgname));
        }
        Boolean isentity = taxmain.getBoolean("taxorg.istaxpayer");
        // A missing taxpayer flag counts as true, so the throwing path is the default.
        isentity = EmptyCheckUtils.isEmpty(isentity) ? Boolean.TRUE : isentity;
        String orgname = taxmain.getDynamicObject("orgid").getString("name");
        DynamicObjectCollection categoryentryentity = taxmain.getDynamicObjectCollection("categoryentryentity");
        // With no tax-category entries, a taxpayer gets an error and a non-taxpayer gets null.
        if(EmptyCheckUtils.isEmpty(categoryentryentity)){
        	if (isentity) {
        		throw new KDBizException(String.format(ResManager.loadKDString("请维护组织【%s】税务组织信息里的“税种卡片”内容","RegisterAddressUtil_1","taxc-tctb-common",new Object[0]),
        					orgname));
        	}else {
        		return null;
        	}
            
        }
        // The codes come from a HashSet, so their order, and with it the order of the result maps,
        // is not defined.
        List<String> applyTypes = getApplyType(taxType,orgid,categoryentryentity, date,isentity);
        // For a taxpayer, getApplyType throws rather than return an empty list, so applyTypes is
        // non-null from here on.
        if (!isentity && EmptyCheckUtils.isEmpty(applyTypes)) {
        	return null;
        }
        
        TaxTypeEndDateEnum taxTypeEndDateEnum = TaxTypeEndDateEnum.getEnumByCode(taxType);
        // For 企业所得税 with the yearly method, the whole previous calendar year is added directly,
        // with no calendar lookup. A query in any month of year Y gives January 1 to December 31
        // of Y-1.
        if(applyTypes.contains(METHODS_YEAR) && taxTypeEndDateEnum == TaxTypeEndDateEnum.QYSDS) {
	        Map<String,Object> resMap1 = new HashMap<>(16);
	        resMap1.put("orgid",orgid);
	        Date lastYear = DateUtils.addYear(date, -1);
	        Date startdate = DateUtils.getFirstDateOfYear(lastYear);
	        Date enddate = DateUtils.getLastDateOfYear(lastYear);
	        resMap1.put("startdate",startdate);
	        resMap1.put("enddate",enddate);
	        resMap1.put("taxlimit", "year");
	        mapList.add(resMap1);
        }
        for (String applyType : applyTypes) {
        	// The yearly method for 企业所得税 was handled above, so it is skipped here to avoid a
        	// second yearly entry.
        	if (METHODS_YEAR.equalsIgnoreCase(applyType) && TaxTypeComboEnum.QYSDS == taxTypeEndDateEnum.getTaxEnum()) {
				continue;
			}
    		Date endDate = findOrgApplyTypeTaxTypeWithQueryDateEndDate(orgid, applyType,
    				taxTypeEndDateEnum.getCalendarTaxType(), date);
    		// A null deadline means the calendar cell was "——", or the organization is a
    		// non-taxpayer with missing data, so that method adds no period.
    		if(null == endDate){
    			continue;
    		}
	        Map<String,Object> resMap = new HashMap<>(16);
	        resMap.put("orgid",orgid);
	        resMap.put("taxlimit", "month");
	        // The period is the month before the deadline's month. A deadline in April gives an
	        // sqDate in March, so a monthly period runs from March 1 to March 31.
	        Date sqDate = DateUtils.addMonth(endDate, -1);
	        Date startdate = DateUtils.getFirstDateOfMonth(sqDate);
        	Date enddate = DateUtils.getLastDateOfMonth(sqDate);
        	if(METHODS_SEAON.equalsIgnoreCase(applyType)) {
        		int month = DateUtils.getMonthOfDate(date);
        		// Seasonal filing only produces a period when the query month is 1, 4, 7 or 10. In
        		// any other month, break leaves the whole loop, so methods after it in applyTypes
        		// are not processed.
        		if(month != 1 && month != 4 && month !=7 && month != 10) {
        			break;
        		}
        		// The period widens to the quarter that holds sqDate. An April deadline gives a
        		// March sqDate, so the period is January 1 to March 31.
        		startdate = DateUtils.getFirstDateOfSeason(sqDate);
        		enddate = DateUtils.getLastDateOfSeason(sqDate);
        		resMap.put("taxlimit", "season");
        	}else if(METHODS_YEAR.equalsIgnoreCase(applyType)) {
        		// The yearly method for tax types other than 企业所得税 covers the calendar year of
        		// sqDate.
        		startdate = DateUtils.getFirstDateOfYear(sqDate);
        		enddate = DateUtils.getLastDateOfYear(sqDate);
        		resMap.put("taxlimit", "year");
        	}
	        resMap.put("startdate",startdate);
	        resMap.put("enddate",enddate);
	        mapList.add(resMap);
		}
        
        // The list can be empty if every calendar lookup returned null.
        return mapList;
    }
    
    /**
     * 
     * 获取本次申报方式
     * 
     * @param orgid
     * @param taxType
     * @param categoryentryentity
     * @param date
     * @param isentity
     * @return
     */
    private static List<String> getApplyType(String taxType,Object orgid,DynamicObjectCollection categoryentryentity,Date date,Boolean isentity) {
    	// A set is used so that a code added by both the group check and the change record or card
    	// is kept once.
    	Set<String> applyTypes = new HashSet<>(10);
    	TaxTypeEndDateEnum taxTypeEndDateEnum = TaxTypeEndDateEnum.getEnumByCode(taxType);
    	TaxTypeComboEnum taxTypeComboEnum = taxTypeEndDateEnum.getTaxEnum();
    	// The end of this month is the cutoff for change records: only changes made up to the end
    	// of the previous month count.
    	Date lastMonth= DateUtils.addMonth(date, -1);//上月同一天
    	if(taxTypeComboEnum == TaxTypeComboEnum.QYSDS) {
    		//查询该组织所在的已生效企业所得税分组
    		QFilter taxtypeQf = new QFilter("taxtype","=","qysds");
    		// Only groups that took effect on or before January 1 of the year before the query
    		// date count.
    		QFilter effectdateQ = new QFilter("effectdate", "<=", DateUtils.getFirstDateOfYear(DateUtils.addYear(date, -1)));
    		QFilter enableQf = new QFilter("status", "=", "2");
    		QFilter orgQf = new QFilter("orgrow.orgid","=",orgid);
    		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tctb_org_group_latest", "id,orgrow.shareid", new QFilter[] {taxtypeQf, effectdateQ, enableQf, orgQf});
    		// isByYear starts as true, so having no matching group at all also leads to the yearly
    		// check. Any row whose shareid is present and false turns it off.
    		boolean isByYear = true;
    		for (DynamicObject dynamicObject : dynamicObjects) {
				if (null != dynamicObject.get("orgrow.shareid") && !dynamicObject.getBoolean("orgrow.shareid")) {
					isByYear = false;
					break;
				}
			}
    		// The yearly code is added only if the calendar has a yearly deadline for the query
    		// date.
    		if (isByYear) {//若都是按年核定，则返回按年
    			Date endDate = findOrgApplyTypeTaxTypeWithQueryDateEndDate(orgid, METHODS_YEAR,
        				taxTypeEndDateEnum.getCalendarTaxType(), date);
    			if (null != endDate) {
    				applyTypes.add(METHODS_YEAR);
    			}
    		}
    	}
    	
    	
    	// The enum's form id names the tax-type master form whose change records are queried
    	// below.
    	String formid = taxTypeEndDateEnum.getTaxEnum().getFormId();// 税种主档表
		QFilter orgqFilter = new QFilter("org", "=", Long.parseLong(String.valueOf(orgid)));
		// This cutoff filter is applied only on the 企业所得税 branch. The 增值税 and 附加税费 branch passes
		// the same date to getTaxVer instead.
		QFilter modfiydateqFilter = new QFilter("modifydate", "<=", DateUtils.getLastDateOfMonth(lastMonth));
		DynamicObjectCollection taxtypeColls;
		DynamicObject lastOne = null;
		if (taxTypeEndDateEnum.getTaxEnum() == TaxTypeComboEnum.ZZS
				|| taxTypeEndDateEnum.getTaxEnum() == TaxTypeComboEnum.FJSF) {// 增值税、附加税费
			QFilter qFilter = new QFilter("entryentity.modifycontexttitleysjbs", "in",
					Arrays.asList("deadline", "taxenddate"));
			// 附加税费 uses 增值税's change records, so both are filtered on the ZZS tax type code.
			QFilter taxtypeqFilter = new QFilter("taxtype", "=", TaxTypeComboEnum.ZZS.getCode());
			// Rows come back newest first, and getTaxVer relies on this order for its fallback.
			taxtypeColls = QueryServiceHelper.query(formid,
					"id,entryentity.modifycontexafter,entryentity.modifycontexbefore," + "entryentity.modifycontexbeforecode,entryentity.modifycontexaftercode,"
							+ "entryentity.modifycontexttitle,entryentity.modifycontexttitleysjbs",
					new QFilter[] { orgqFilter, taxtypeqFilter, qFilter }, " modifydate desc");
			
			lastOne = getTaxVer(taxtypeColls,DateUtils.getLastDateOfMonth(lastMonth));
		}else if (taxTypeEndDateEnum.getTaxEnum() == TaxTypeComboEnum.QYSDS) {//企业所得税
			QFilter taxtypeqFilter = new QFilter("taxtype", "=", taxTypeEndDateEnum.getTaxEnum().getCode());
			// 申报方式的变更记录
			QFilter qFilter = new QFilter("entryentity.modifycontexttitleysjbs", "=", "deadline");
			taxtypeColls = QueryServiceHelper.query(formid,
					"entryentity.modifycontexbeforecode,entryentity.modifycontexaftercode,"
							+ "entryentity.modifycontexttitle,entryentity.modifycontexttitleysjbs",
					new QFilter[] { orgqFilter, taxtypeqFilter, modfiydateqFilter, qFilter }," modifydate desc");
			if(EmptyCheckUtils.isNotEmpty(taxtypeColls)) {
				// The first row is the newest deadline change made on or before the cutoff.
				lastOne = taxtypeColls.get(0);
			}
		}else {
			throw new KDBizException(ResManager.loadKDString("目前仅支持企业所得税、增值税、附加税费，其他税种暂不支持。",
					"RegisterAddressUtil_2","taxc-tctb-common",new Object[0]));
		}
		
		// A change record takes priority over the tax-category card.
		if (EmptyCheckUtils.isNotEmpty(taxtypeColls) && lastOne != null) {// 获取存在修改的申报方式，不存在则看纳税主体设置的申报方式
			if (lastOne != null) {
	    		String sbtype = lastOne.getString("entryentity.modifycontexaftercode");
	    		// The code "aysb" maps to monthly filing. Any other value, including null, maps to
	    		// seasonal.
	    		if("aysb".equalsIgnoreCase(sbtype)) {
	    			applyTypes.add(METHODS_MONTH);
	    		}else {
	    			applyTypes.add(METHODS_SEAON);
	    		}
			}
    	}else {
			TaxTypeComboEnum filterEnum = null;
			// 附加税费按增值税的申报方式
			if (taxTypeEndDateEnum.getTaxEnum() == TaxTypeComboEnum.ZZS
					|| taxTypeEndDateEnum.getTaxEnum() == TaxTypeComboEnum.FJSF) {
				filterEnum = TaxTypeComboEnum.ZZS;
			} else if (taxTypeEndDateEnum.getTaxEnum() == TaxTypeComboEnum.QYSDS) {
				filterEnum = TaxTypeComboEnum.QYSDS;
			}
			if (null != filterEnum) {
				String filtercode = filterEnum.getCode();
				List<DynamicObject> dynamicObjects = categoryentryentity.stream()
						.filter(v -> v.getString("taxtype").equalsIgnoreCase(filtercode))
						.collect(Collectors.toList());
				// A missing card for the tax type throws, even for non-taxpayers.
				if (EmptyCheckUtils.isEmpty(dynamicObjects)) {
					throw new KDBizException(
							ResManager.loadKDString("请维护税务组织信息里的“税种卡片”内容",
									"RegisterAddressUtil_3","taxc-tctb-common",new Object[0]));
				}
				// Only the first matching card entry's deadline is used.
				String sbtype = dynamicObjects.get(0).getString("deadline");
				if ("aysb".equalsIgnoreCase(sbtype)) {
					applyTypes.add(METHODS_MONTH);
				} else {
					applyTypes.add(METHODS_SEAON);
				}
			}
			
    	}
    	if(EmptyCheckUtils.isNotEmpty(applyTypes)) {
    		return new ArrayList<>(applyTypes);
    	}
    	if(!isentity) {
    		return null;
    	}
    	throw new KDBizException(ResManager.loadKDString("纳税主体信息维护不全","RegisterAddressUtil_4","taxc-tctb-common",new Object[0]));      	
	}
    
    /**
     * 
     * 获取生效的版本
     * 
     * @param taxtypeColls
     * @param lastDateOfMonth
     * @return
     */
    private static DynamicObject getTaxVer(DynamicObjectCollection taxtypeColls, Date lastDateOfMonth) {
    	// Null or empty input gives null, so the caller falls back to the tax-category card.
    	if(null == taxtypeColls || 0 == taxtypeColls.size()) {
    		return null;
    	}
        List<DynamicObject> resList = new ArrayList<>(10);
		// Rows are grouped by document id. Each row is one change entry of that document.
		Map<String, List<DynamicObject>> collect = taxtypeColls.stream().collect(Collectors.groupingBy(v -> v.getString("id")));
		// 按单据分组，取第一个申报期限版本在当月生效的单据的申报方式记录
		collect.entrySet().stream().forEach(e -> {
			boolean isFilter = false;
			DynamicObject temp = null;
			// Within one document, temp ends up as the last deadline row. isFilter becomes true if
			// any taxenddate row's range from before to after, with each end moved to the first of
			// its month, contains the given month end by DateUtils.isEffectiveDate.
			for (DynamicObject dynamicObject : e.getValue()) {
				if ("deadline".equalsIgnoreCase(dynamicObject.getString("entryentity.modifycontexttitleysjbs"))) {
					temp = dynamicObject;
				} else if ("taxenddate"
						.equalsIgnoreCase(dynamicObject.getString("entryentity.modifycontexttitleysjbs"))) {
					// An empty before or after value is replaced by a fixed fallback date, so a
					// newly added tax type still forms a range.
					if (DateUtils.isEffectiveDate(lastDateOfMonth,
							DateUtils.getFirstDateOfMonth(EmptyCheckUtils.isEmpty(dynamicObject.get("entryentity.modifycontexbefore"))?//处理税种增加税种申报期限前版本为空的问题
									DateUtils.stringToDateInAnyFormat("2018-01-01"):DateUtils.stringToDateInAnyFormat(dynamicObject.getString("entryentity.modifycontexbefore"))),
							DateUtils.getFirstDateOfMonth(EmptyCheckUtils.isEmpty(dynamicObject.get("entryentity.modifycontexafter"))?
									DateUtils.stringToDateInAnyFormat("2018-01-01"):DateUtils.stringToDateInAnyFormat(dynamicObject.getString("entryentity.modifycontexafter"))))) {
						// 判断生效日期获取
						isFilter = true;
					}
				}
			}
			// Only the first qualifying document is kept. Because groupingBy builds a HashMap,
			// which one that is depends on map iteration order when several documents qualify.
			if (null != temp && isFilter && resList.size()==0) {
				resList.add(temp);
			}
		});
		// lastone为了避免没有找到申报日版本数据
		return EmptyCheckUtils.isEmpty(resList) ? taxtypeColls.stream().filter(
				v -> "deadline".equalsIgnoreCase(v.getString("entryentity.modifycontexttitleysjbs"))).findFirst().orElse(null)
				: resList.get(0);
	}
	
    /**
     * 按查询日期获取税务日历中的申报截止日期
     * @param orgid
     * @param applyType
     * @param taxType
     * @param date
     * @return
     */
    public static final Date findOrgApplyTypeTaxTypeWithQueryDateEndDate(Object orgid,String applyType,
    		String taxType,Date date){
        QFilter orgFilter = new QFilter("orgid","=",Long.parseLong(String.valueOf(orgid)));
        // Only the registered address is needed here. getTaxCalenderDate loads the master record
        // again for the taxpayer flag and the organization name.
        DynamicObject taxmain = QueryServiceHelper.queryOne("tctb_tax_main",
        		"id,taxorg.istaxpayer as isentity,orgid.name, registeraddress",new QFilter[] {orgFilter});
        if(taxmain == null){
            // The organization name is only used for the error message; it is empty if the
            // organization row is missing too.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_org", "name",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(String.valueOf(orgid)))});
        	throw new KDBizException(String.format(ResManager.loadKDString(
        			"请在“基础设置>税务组织管理>纳税主体信息”中维护税务组织“%s”的信息。","RegisterAddressUtil_0","taxc-tctb-common",new Object[0]),
        			dynamicObjects.length > 0 ? dynamicObjects[0].getString("name") : ""));
        }
        // The registered address holds the id of an administrative division, which is then
        // resolved to a province and a city.
        Long admindivision = taxmain.getLong("registeraddress");
        return getTaxCalenderDate(orgid,applyType,taxType,date,admindivision);
        
    }
    /**
     * 根据注册登记区域从税务日历中读取截止日期
     */
	public static Date getTaxCalenderDate(Object orgid,String applyType,String taxType,Date date,Long admindivision) {
        // The record is reloaded because callers may pass any admindivision directly, and the flag
        // and name are still needed.
        QFilter orgFilter = new QFilter("orgid","=",Long.parseLong(String.valueOf(orgid)));
        DynamicObject taxmain = QueryServiceHelper.queryOne("tctb_tax_main",
        		"id,taxorg.istaxpayer as isentity,orgid.name, registeraddress",new QFilter[] {orgFilter});
        if(taxmain == null){
        	String orgname = OrgUtils.getOrgNameById(String.valueOf(orgid));
        	throw new KDBizException(String.format(ResManager.loadKDString(
        			"请在“基础设置>税务组织管理>纳税主体信息”中维护税务组织“%s”的信息。","RegisterAddressUtil_0","taxc-tctb-common",new Object[0]),
        			orgname));
        }
        Boolean isentity = taxmain.getBoolean("isentity");
        isentity = EmptyCheckUtils.isEmpty(isentity) ? Boolean.TRUE : isentity;
        String orgname = taxmain.getString("orgid.name");
        DynamicObject registerAddress = AddressUtils.getAdmindivision(admindivision);
        if(EmptyCheckUtils.isEmpty(registerAddress)){
        	if (isentity){
        		throw new KDBizException(String.format(ResManager.loadKDString(
        			"请维护税务组织【%s】里的“注册登记区域”内容","RegisterAddressUtil_5","taxc-tctb-common",new Object[0]),
        			orgname));
        	}else {
        		return null;
        	}
        }
        // The level decides how many parent hops reach the city and the province. A level-4
        // division goes up to its parent, then to that parent's parent (the city), then to the
        // city's parent (the province).
        long level = registerAddress.getLong("basedatafield.level");
        long provinceid = 0L;
        Long cityid = 0L;
        // At level 1, cityid stays 0, so the plan-city check is false and no city filter is used.
        // Any level below 1 leaves both ids at 0.
        if(level == 1){
            provinceid = registerAddress.getLong("id");
        }else if (level == 2){
            cityid = registerAddress.getLong("id");
            provinceid = registerAddress.getLong("parent");
        } else if(level == 3){
            cityid = registerAddress.getLong("parent");
            DynamicObject city = AddressUtils.getAdmindivision(cityid);
            if(null == city){
            	if (isentity){
            		throw new KDBizException(String.format(ResManager.loadKDString(
                			"组织【%s】注册登记地不在中国大陆，暂不支持","RegisterAddressUtil_6","taxc-tctb-common",new Object[0]),
                			orgname));
            	}else {
            		return null;
            	}
                
            }
            provinceid = city.getLong("parent");
        }else if (level > 3){
            long streetid = registerAddress.getLong("parent");
            DynamicObject area = AddressUtils.getAdmindivision(streetid);
            if(null == area){
            	if (isentity){
            		throw new KDBizException(String.format(ResManager.loadKDString(
                			"组织【%s】注册登记地不在中国大陆，暂不支持","RegisterAddressUtil_6","taxc-tctb-common",new Object[0]),
                			orgname));
            	}else {
            		return null;
            	}
            }
            cityid = area.getLong("parent");
            DynamicObject city = AddressUtils.getAdmindivision(cityid);
            if(null == city){
            	if (isentity){
            		throw new KDBizException(String.format(ResManager.loadKDString(
                			"组织【%s】注册登记地不在中国大陆，暂不支持","RegisterAddressUtil_6","taxc-tctb-common",new Object[0]),
                			orgname));
            	}else {
            		return null;
            	}
            }
            provinceid = city.getLong("parent");
        }

        // 判断是否计划单列市，若是则要对应上相应的城市来查找日历
        boolean isPlanSingleCity = RegisterAddressUtil.isPlanSingleCity(cityid);

        // The query date's year selects the calendar year record, and its month selects the month
        // column.
        int month = DateUtils.getMonthOfDate(date);
        int year = DateUtils.getYearOfDate(date);
        QFilter provinceFilter = new QFilter("entryentity.provinces", "=", provinceid);
        QFilter cityFilter = new QFilter("entryentity.city", "=", cityid);
        QFilter taxFilter = new QFilter("entryentity.taxtype", "=", taxType);
        QFilter methodsFilter = new QFilter("entryentity.methods", "=", applyType);
        QFilter yearFilter = new QFilter("year", "=", String.valueOf(year));
    	String monthEndDateStr = monthMap.get(month);
    	if (EmptyCheckUtils.isEmpty(monthEndDateStr)) {
    		throw new KDBizException("month is error month = " + month);
    	}
        DynamicObjectCollection calendars;
        if (isPlanSingleCity){
            calendars = queryCalender(provinceFilter, cityFilter, taxFilter, methodsFilter, yearFilter, month);
        }else {
            calendars = queryCalender(provinceFilter, null, taxFilter, methodsFilter, yearFilter, month);
        }

        //按地区id未查到日历时，尝试用地区名称查询
        if(EmptyCheckUtils.isEmpty(calendars)){
            // If no row matches by id, rows are matched by division name instead.
            calendars = queryCalendarByName(provinceid, cityid, taxFilter, methodsFilter, yearFilter, month);
        }

        if (EmptyCheckUtils.isEmpty(calendars)) {
        	if (isentity){
        		throw new KDBizException(String.format(ResManager.loadKDString("请前往“税务政策运维>税务日历”中维护组织“%s”税务日历。",
                		"RegisterAddressUtil_7","taxc-tctb-common",new Object[0]),orgname));
        	}else {
        		return null;
			}
        }
        
        // Only the first matching row's month cell is read; the year of the query date becomes the
        // year of the result.
        return getCalendarDate(year, calendars);
	}
	
    /**
     * 
     * 根据 年 和月份 获取具体日期
     * 
     * @param year
     * @param calendars
     * @return
     */
	public static Date getCalendarDate(int year,DynamicObjectCollection calendars){
		if (EmptyCheckUtils.isEmpty(calendars)) {
        	return null;
        }
        
        // Only the first row is read; the column was renamed to "date" in queryCalender.
        String endDateStr = calendars.get(0).getString("date");
        // A cell holding "——" means there is no deadline for that month, so the result is null.
        if("——".equalsIgnoreCase(endDateStr)){
            return null;
        }
        // 取出日历中的数字拼接为日期
		StringBuilder date = new StringBuilder();
		date.append(year);
        // Each run of digits in the cell becomes one date part after the year, joined with "-". A
        // cell with 4 and 15 separated by non-digit text becomes year-04-15.
        String regex = "(\\d+)";	//匹配一个或多个同时捕获
        Pattern pattern = Pattern.compile(regex);	
        Matcher matcher = pattern.matcher(endDateStr);
        while(matcher.find()) {
            String str = matcher.group();
            // 补零操作
            String newstr = Integer.parseInt(str) < 10 ? "0" + str : str;					
            date.append("-").append(newstr);
        }
        return DateUtils.stringToDateInAnyFormat(date.toString());
	}
    
	
	
    /**
     * Uses the current date as the query date.
     */
    public static final Date findOrgApplyTypeTaxTypeEndDate(Object orgid,String applyType,String taxType){
        return findOrgApplyTypeTaxTypeWithQueryDateEndDate(orgid,applyType,taxType,new Date());
    }

    /**
     * 判断地区id是否计划单列市
     * @param cityid
     * @return
     */
    public static boolean isPlanSingleCity(Long cityid){
        // Membership is tested on the boxed Long, so a cityid of 0 is never counted as a plan
        // city.
        return PLAN_SINGLE_CITY_LIST.contains(cityid);
    }

    /**
     * Null filters are left out, so passing null for the city filter searches all cities of the
     * province.
     */
    public static DynamicObjectCollection queryCalender(QFilter provinceFilter, QFilter cityFilter, QFilter taxtypeFilter, QFilter methodsFilter, QFilter yearFilter, int month){
        List<QFilter> qFilterList = new ArrayList<>();
        if(EmptyCheckUtils.isNotEmpty(provinceFilter)){
            qFilterList.add(provinceFilter);
        }
        if(EmptyCheckUtils.isNotEmpty(cityFilter)){
            qFilterList.add(cityFilter);
        }
        if(EmptyCheckUtils.isNotEmpty(taxtypeFilter)){
            qFilterList.add(taxtypeFilter);
        }
        if(EmptyCheckUtils.isNotEmpty(methodsFilter)){
            qFilterList.add(methodsFilter);
        }
        if(EmptyCheckUtils.isNotEmpty(yearFilter)){
            qFilterList.add(yearFilter);
        }
        // The selected month column is renamed to "date", which is the name getCalendarDate reads.
        return QueryServiceHelper.query(ENTITY_CALENDAR, "entryentity." + monthMap.get(month) + " as date", qFilterList.toArray(new QFilter[qFilterList.size()]));
    }

    /**
     * 根据名称查询日历
     * @param provinceid
     * @param cityid
     * @param taxtypeFilter
     * @param methodsFilter
     * @param yearFilter
     * @param month
     */
    public static DynamicObjectCollection queryCalendarByName(Long provinceid, Long cityid, QFilter taxtypeFilter, QFilter methodsFilter, QFilter yearFilter, int month){
        // Without a province match, this empty collection is returned, which the caller then
        // treats as "no calendar found".
        DynamicObjectCollection collection = new DynamicObjectCollection();
        DynamicObject province = AddressUtils.getAdmindivision(provinceid);
        DynamicObject city = AddressUtils.getAdmindivision(cityid);

        QFilter provinceNameFilter = null, cityNameFilter=null;
        if(EmptyCheckUtils.isNotEmpty(province)){
            // The province is matched by name prefix, while the city is matched anywhere within
            // the name.
            provinceNameFilter = new QFilter("entryentity.provinces.name", "like", province.getString("name") + "%");
        }
        if(EmptyCheckUtils.isNotEmpty(city)){
            cityNameFilter = new QFilter("entryentity.city.name", "like", "%"+city.getString("name") + "%");
        }
        // A city name filter is only used together with a province name filter.
        if(EmptyCheckUtils.isNotEmpty(provinceNameFilter)){
            if (EmptyCheckUtils.isNotEmpty(cityNameFilter)){
                collection = queryCalender(provinceNameFilter, cityNameFilter, taxtypeFilter, methodsFilter, yearFilter, month);
            }else {
                collection = queryCalender(provinceNameFilter, null, taxtypeFilter, methodsFilter, yearFilter, month);
            }
        }
        return collection;
    }
}
// @formatter:on
