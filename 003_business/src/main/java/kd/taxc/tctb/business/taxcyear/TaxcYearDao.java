/*
 * Reads tax year records of the entity tctb_taxyear through BusinessDataServiceHelper, with each
 * method building a QFilter and loading either one record or an array. Every method except
 * loadTaxcYearByIds starts from buildQfilter, so only records with enable equal to "1" come back.
 * An optional argument that is null or empty adds no condition, so passing nothing widens the
 * result to all enabled years. The loadByTaxationsysId overloads pass nulls down to the
 * three-argument form, and the list-based loadByTaxationsysIdAndOrgIds does the same with its
 * four-argument form.
 */
package kd.taxc.tctb.business.taxcyear;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.common.metadata.MetadataUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static queries, and each call builds a new filter, so calls share no state and can
 * run in any order.
 */
public class TaxcYearDao {

    /**
     * 根据ID查询会计年度
     * @param Id
     * @return
     */
    public static DynamicObject loadSingleById(Long Id) {
        // The filter starts with only the enabled condition, so a null Id asks loadSingle for any
        // enabled year rather than a particular one.
        QFilter qFilter = buildQfilter();
        if (Id != null) {
            qFilter = qFilter.and("id", QCP.equals, Id);
        }
        // The select list holds the header fields plus both entry collections: the period rows
        // (start and end year, month-day, and the monthly, quarter and half-year fields) and the
        // organisation rows.
        return BusinessDataServiceHelper.loadSingle("tctb_taxyear",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,group,taxcategory,startdate,entryentity,ispreset,orgentryentity,applicationscope,entryentity.seq,entryentity.startyear,entryentity.startmonthandday,entryentity.starttoend,entryentity.endyear,entryentity.endmonthandday,entryentity.monthly,entryentity.quarter,entryentity.halfyear,orgentryentity.seq,orgentryentity.org",
                new QFilter[]{qFilter});
    }

    /**
     * 根据ID列表查询会计年度
     * @param ids
     * @return
     */
    public static List<DynamicObject> loadByIds(List<Long> ids) {
        QFilter qFilter = buildQfilter();
        // A null or empty list adds no id condition, so the result is then every enabled year
        // rather than none.
        if (CollectionUtils.isNotEmpty(ids)) {
            qFilter = qFilter.and("id", QCP.in, ids);
        }
        DynamicObject[] load = BusinessDataServiceHelper.load("tctb_taxyear",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,group,taxcategory,startdate,entryentity,ispreset,orgentryentity,applicationscope,entryentity.seq,entryentity.startyear,entryentity.startmonthandday,entryentity.starttoend,entryentity.endyear,entryentity.endmonthandday,entryentity.monthly,entryentity.quarter,entryentity.halfyear,orgentryentity.seq,orgentryentity.org",
                new QFilter[]{qFilter});
        // Arrays.asList returns a fixed-size list, and copying it into an ArrayList lets callers
        // add or remove elements.
        return  new ArrayList<>(Arrays.asList(load));
    }

    /**
     * 根据编号列表查询列表
     * @param numbers
     * @return
     */
    public static List<DynamicObject> loadByNumbers(List<String> numbers) {
        QFilter qFilter = buildQfilter();
        // A null or empty list skips the number condition, so every enabled year is returned.
        if (CollectionUtils.isNotEmpty(numbers)) {
            qFilter = qFilter.and("number", QCP.in, numbers);
        }
        DynamicObject[] load = BusinessDataServiceHelper.load("tctb_taxyear",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,group,taxcategory,startdate,entryentity,ispreset,orgentryentity,applicationscope,entryentity.seq,entryentity.startyear,entryentity.startmonthandday,entryentity.starttoend,entryentity.endyear,entryentity.endmonthandday,entryentity.monthly,entryentity.quarter,entryentity.halfyear,orgentryentity.seq,orgentryentity.org",
                new QFilter[]{qFilter});
        return  new ArrayList<>(Arrays.asList(load));
    }

    /**
     * 根据编号查询会计年度
     * @param numbers
     * @return
     */
    public static DynamicObject loadSingleByNumber(String numbers) {
        QFilter qFilter = buildQfilter();
        // A null or empty string skips the number condition, so the lookup is then not tied to a
        // specific number.
        if (StringUtils.isNotEmpty(numbers)) {
            qFilter = qFilter.and("number", QCP.equals, numbers);
        }
        return BusinessDataServiceHelper.loadSingle("tctb_taxyear",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,group,taxcategory,startdate,entryentity,ispreset,orgentryentity,applicationscope,entryentity.seq,entryentity.startyear,entryentity.startmonthandday,entryentity.starttoend,entryentity.endyear,entryentity.endmonthandday,entryentity.monthly,entryentity.quarter,entryentity.halfyear,orgentryentity.seq,orgentryentity.org",
                new QFilter[]{qFilter});
    }


    /**
     * 涉税事项查询会计年度
     * @param taxationsysId 涉税事项Id
     * @return
     */
    public static DynamicObject[] loadByTaxationsysId(Long taxationsysId) {
        // Passing null as the tax category leaves the category condition out entirely.
        return loadByTaxationsysId(taxationsysId, null);
    }

    /**
     * 涉税事项查询会计年度
     * @param taxationsysId 涉税事项Id
     * @param taxcategoryId 涉税事项下的税种Id
     * @return
     */
    public static DynamicObject[] loadByTaxationsysId(Long taxationsysId,Long taxcategoryId) {
        // A null applicationscope adds no scope condition.
        return loadByTaxationsysId(taxationsysId,taxcategoryId,null);
    }

    /**
     * 涉税事项查询会计年度
     * @param taxationsysId 涉税事项Id
     * @param taxcategoryId 涉税事项下的税种Id
     * @return
     */
    public static DynamicObject[] loadByTaxationsysId(Long taxationsysId, Long taxcategoryId, String applicationscope) {
        QFilter qFilter = buildQfilter();
        if (taxationsysId != null) {
            // The taxation matter id is matched against the group field.
            qFilter = qFilter.and("group", QCP.equals, taxationsysId);
        }
        if(taxcategoryId!=null){
            // 税种Id为0时同时匹配税种为空的数据
            if(0==taxcategoryId){
                // Example: taxcategoryId 0 builds enable = "1" and (taxcategory = 0 or taxcategory
                // is null), so years with no category are included.
                QFilter taxcaQ = new QFilter("taxcategory", QCP.equals, 0l);
                taxcaQ.or("taxcategory", "is null", 0l);
                qFilter.and(taxcaQ);
            }else{
                // A nonzero id matches exactly, so years whose category is empty are excluded.
                qFilter = qFilter.and("taxcategory", QCP.equals, taxcategoryId);
            }
        }
        if(applicationscope!=null) {
            // The scope is compared as a string value.
            qFilter = qFilter.and("applicationscope", QCP.equals, applicationscope);
        }
        // Returns an array rather than a list, unlike loadByIds and loadByNumbers.
        return BusinessDataServiceHelper.load("tctb_taxyear",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,group,taxcategory,startdate,entryentity,ispreset,orgentryentity,applicationscope,entryentity.seq,entryentity.startyear,entryentity.startmonthandday,entryentity.starttoend,entryentity.endyear,entryentity.endmonthandday,entryentity.monthly,entryentity.quarter,entryentity.halfyear,orgentryentity.seq,orgentryentity.org",
                new QFilter[]{qFilter});
    }

    /**
     * 根据组织和涉税事项依次获取会计年度
     *
     * @param orgIds        组织id列表
     * @param taxationsysId 涉税事项Id
     * @return
     */
    public static DynamicObject[] loadByTaxationsysIdAndOrgIds(List<Long> orgIds, Long taxationsysId) {
        // The scope is fixed to "2" here, whereas the list overload makes it optional, so only
        // years carrying that scope value are returned.
        QFilter qFilter = buildQfilter().and("applicationscope", QCP.equals, "2");
        if (taxationsysId != null) {
            qFilter = qFilter.and("group", QCP.equals, taxationsysId);
        }
        if (CollectionUtils.isNotEmpty(orgIds)) {
            // The condition is on the org field of the orgentryentity rows, so a year is selected
            // through its organisation entries.
            qFilter = qFilter.and("orgentryentity.org", QCP.in, orgIds);
        }
        return BusinessDataServiceHelper.load("tctb_taxyear",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,group,taxcategory,startdate,entryentity,ispreset,orgentryentity,applicationscope,entryentity.seq,entryentity.startyear,entryentity.startmonthandday,entryentity.starttoend,entryentity.endyear,entryentity.endmonthandday,entryentity.monthly,entryentity.quarter,entryentity.halfyear,orgentryentity.seq,orgentryentity.org",
                new QFilter[]{qFilter});
    }

    /**
     * 根据组织和涉税事项依次获取会计年度
     *
     * @param orgIds 组织id列表
     * @return
     */
    public static DynamicObject[] loadByTaxationsysIdAndOrgIds(List<Long> orgIds, List<Long> taxationsysId) {
        // Both the category list and the scope are passed as null, so neither one filters.
        return loadByTaxationsysIdAndOrgIds(orgIds,taxationsysId,null,null);
    }

    /**
     * 根据组织和涉税事项依次获取会计年度
     *
     * @param orgIds 组织id列表
     * @return
     */
    public static DynamicObject[] loadByTaxationsysIdAndOrgIds(List<Long> orgIds, List<Long> taxationsysId,List<Long> taxcategoryIds,String applicationscope) {
        QFilter qFilter = buildQfilter();
        if (CollectionUtils.isNotEmpty(taxationsysId)) {
            qFilter = qFilter.and("group", QCP.in, taxationsysId);
        }
        if (CollectionUtils.isNotEmpty(orgIds)) {
            qFilter = qFilter.and("orgentryentity.org", QCP.in, orgIds);
        }
        // A null or empty category list adds no category condition.
        if (taxcategoryIds != null && taxcategoryIds.size() > 0) {
            QFilter taxcaQ = new QFilter("taxcategory", QCP.in, taxcategoryIds);
            // Each element is unboxed to compare with 0L, so the list must not contain null.
            // Example: [0, 12] yields taxcategory in (0, 12) or taxcategory is null, while [12]
            // yields only taxcategory in (12).
            Optional op = taxcategoryIds.stream().filter(item-> item == 0L).findFirst();
            if (op.isPresent()) {
                taxcaQ.or("taxcategory", "is null", 0l);
            }
            qFilter = qFilter.and(taxcaQ);
        }
        if(applicationscope!=null) {
            qFilter = qFilter.and("applicationscope", QCP.equals, applicationscope);
        }
        // Unlike the other queries, the selected fields come from
        // MetadataUtil.getAllSubFieldString for the entity instead of a fixed list.
        return BusinessDataServiceHelper.load("tctb_taxyear", MetadataUtil.getAllSubFieldString("tctb_taxyear"),
                new QFilter[]{qFilter});
    }

    /**
     * 根据年度Id列表查询年度数据
     *
     * @param taxyearIds 年度Id列表
     * @return
     */
    public static DynamicObject[] loadTaxcYearByIds(List<Long> taxyearIds){
        // This query has no enable condition, so disabled years are returned too, and the id list
        // goes straight into the in condition with no empty check.
        QFilter qFilter = new QFilter("id",QCP.in,taxyearIds);
        return BusinessDataServiceHelper.load("tctb_taxyear",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,group,taxcategory,startdate,entryentity,ispreset,orgentryentity,applicationscope,entryentity.seq,entryentity.startyear,entryentity.startmonthandday,entryentity.starttoend,entryentity.endyear,entryentity.endmonthandday,entryentity.monthly,entryentity.quarter,entryentity.halfyear,orgentryentity.seq,orgentryentity.org",
                new QFilter[]{qFilter});
    }

    /**
     * 获取所有会计年度
     * @return
     */
    public static DynamicObject[] loadAll() {
        // Only the enabled condition applies, so this returns every enabled year.
        QFilter qFilter = buildQfilter();
        return BusinessDataServiceHelper.load("tctb_taxyear",
                "id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,group,taxcategory,startdate,entryentity,ispreset,orgentryentity,applicationscope,entryentity.seq,entryentity.startyear,entryentity.startmonthandday,entryentity.starttoend,entryentity.endyear,entryentity.endmonthandday,entryentity.monthly,entryentity.quarter,entryentity.halfyear,orgentryentity.seq,orgentryentity.org",
                new QFilter[]{qFilter});
    }

    private static QFilter buildQfilter() {
        // The value "1" is compared as a string, and the callers narrow this base filter further
        // with and.
        QFilter qFilter = new QFilter("enable", QCP.equals, "1");
        return qFilter;
    }
}
