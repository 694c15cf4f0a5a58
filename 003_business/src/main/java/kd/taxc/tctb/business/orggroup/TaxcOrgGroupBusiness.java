/*
 * Read-only lookups of org group records for tax reporting. Each method loads records through
 * TaxcOrgGroupDao with one fixed field list covering the header fields, the orgrow entry fields
 * and the entryentity entry fields. Most of them then pass the rows to a TaxcOrgGroupService
 * filter chosen by the criteria at hand: tax type, summary way, declaration, summary org type, or
 * an effective and invalid date window. The two Boolean methods reduce the filtered result to an
 * emptiness check. The class holds no state, so calls can be made in any order.
 */
package kd.taxc.tctb.business.orggroup;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class TaxcOrgGroupBusiness {

    /**
     * Loads the org's groups in the given status and filters them by tax type, summary way and
     * date window. Returns true only when at least one group is left.
     */
    public static Boolean isFzjg(Long orgId, String taxType, String summaryway, Date effectdate, Date invaliddate, String status) {
        // The same field string is copied into every method of this class. Adding or removing a
        // field means editing each copy, or methods will load different fields.
        DynamicObjectCollection objs = TaxcOrgGroupDao.queryOrgGroupByOrgId(orgId, status, "id,modifier,createtime,modifytime,number,name,status,blwccl,enable,masterid,effectdate,invaliddate,creator,orgrow,taxtype,summaryorgtype,summaryway,entryentity,fpxssrfw,ybtsehffs,zfjgsefpfs,participation,prelevyrate,fixedratio,zjggdbl,billstatus,orgrow.seq,orgrow.orgcode,orgrow.orgname,orgrow.declaration,orgrow.shareid,orgrow.remark,orgrow.level,orgrow.collectorg,orgrow.orgid,orgrow.parentid,orgrow.kdqjyqylx,orgrow.levelname,orgrow.issuesbb,entryentity.seq,entryentity.org,entryentity.declare,entryentity.ybxmhwbl,entryentity.jzjthwbl,entryentity.ybxmysbl,entryentity.jzjtysbl,orgrow.id,entryentity.id");
        DynamicObjectCollection result = TaxcOrgGroupService.filterByTaxtypeAndSummaryway(objs, taxType, summaryway, effectdate, invaliddate);
        // A null result counts as false, the same as an empty one.
        return result != null && result.size() > 0;
    }

    /**
     * Same check as isFzjg, but it filters on the declaration value instead of the summary way.
     * False when the filter returns null or nothing.
     */
    public static Boolean checkOrgDeclaration(Long orgId, String taxType, String declaration, Date effectdate, Date invaliddate, String status) {
        DynamicObjectCollection objs = TaxcOrgGroupDao.queryOrgGroupByOrgId(orgId, status, "id,modifier,createtime,modifytime,number,name,status,blwccl,enable,masterid,effectdate,invaliddate,creator,orgrow,taxtype,summaryorgtype,summaryway,entryentity,fpxssrfw,ybtsehffs,zfjgsefpfs,participation,prelevyrate,fixedratio,zjggdbl,billstatus,orgrow.seq,orgrow.orgcode,orgrow.orgname,orgrow.declaration,orgrow.shareid,orgrow.remark,orgrow.level,orgrow.collectorg,orgrow.orgid,orgrow.parentid,orgrow.kdqjyqylx,orgrow.levelname,orgrow.issuesbb,entryentity.seq,entryentity.org,entryentity.declare,entryentity.ybxmhwbl,entryentity.jzjthwbl,entryentity.ybxmysbl,entryentity.jzjtysbl,orgrow.id,entryentity.id");
        DynamicObjectCollection result = TaxcOrgGroupService.filterByTaxtypeAndDeclaration(objs, taxType, declaration, effectdate, invaliddate);
        return result != null && result.size() > 0;
    }

    /**
     * Declaration comes before taxType here, while the six-argument queryOrgGroup takes taxType
     * first. Callers must match the overload's order. No date window is applied on this path.
     */
    public static DynamicObjectCollection queryOrgGroup(Long orgId, String declaration, String taxType, String status) {
        DynamicObjectCollection objs = TaxcOrgGroupDao.queryOrgGroupByOrgId(orgId, status, "id,modifier,createtime,modifytime,number,name,status,blwccl,enable,masterid,effectdate,invaliddate,creator,orgrow,taxtype,summaryorgtype,summaryway,entryentity,fpxssrfw,ybtsehffs,zfjgsefpfs,participation,prelevyrate,fixedratio,zjggdbl,billstatus,orgrow.seq,orgrow.orgcode,orgrow.orgname,orgrow.declaration,orgrow.shareid,orgrow.remark,orgrow.level,orgrow.collectorg,orgrow.orgid,orgrow.parentid,orgrow.kdqjyqylx,orgrow.levelname,orgrow.issuesbb,entryentity.seq,entryentity.org,entryentity.declare,entryentity.ybxmhwbl,entryentity.jzjthwbl,entryentity.ybxmysbl,entryentity.jzjtysbl,orgrow.id,entryentity.id");
        return TaxcOrgGroupService.filterByTaxtypeAndDeclaration(objs, taxType, declaration);
    }

    /**
     * Not restricted to one org: it loads every group in the given status, then filters by tax
     * type and date window.
     */
    public static DynamicObjectCollection queryOrgGroup(String taxType, Date effectdate, Date invaliddate, String status) {
        DynamicObjectCollection objs = TaxcOrgGroupDao.queryOrgGroup(status, "id,modifier,createtime,modifytime,number,name,status,blwccl,enable,masterid,effectdate,invaliddate,creator,orgrow,taxtype,summaryorgtype,summaryway,entryentity,fpxssrfw,ybtsehffs,zfjgsefpfs,participation,prelevyrate,fixedratio,zjggdbl,billstatus,orgrow.seq,orgrow.orgcode,orgrow.orgname,orgrow.declaration,orgrow.shareid,orgrow.remark,orgrow.level,orgrow.collectorg,orgrow.orgid,orgrow.parentid,orgrow.kdqjyqylx,orgrow.levelname,orgrow.issuesbb,entryentity.seq,entryentity.org,entryentity.declare,entryentity.ybxmhwbl,entryentity.jzjthwbl,entryentity.ybxmysbl,entryentity.jzjtysbl,orgrow.id,entryentity.id");
        return TaxcOrgGroupService.filterByTaxtype(objs, taxType, effectdate, invaliddate);
    }

    /**
     * Filters one org's groups in the given status by tax type and date window, using the same
     * filter as the org-less queryOrgGroup above.
     */
    public static DynamicObjectCollection queryOrgGroupByOrgIdAndTaxType(Long orgId, String taxType, Date effectdate, Date invaliddate, String status) {
        DynamicObjectCollection objs = TaxcOrgGroupDao.queryOrgGroupByOrgId(orgId, status, "id,modifier,createtime,modifytime,number,name,status,blwccl,enable,masterid,effectdate,invaliddate,creator,orgrow,taxtype,summaryorgtype,summaryway,entryentity,fpxssrfw,ybtsehffs,zfjgsefpfs,participation,prelevyrate,fixedratio,zjggdbl,billstatus,orgrow.seq,orgrow.orgcode,orgrow.orgname,orgrow.declaration,orgrow.shareid,orgrow.remark,orgrow.level,orgrow.collectorg,orgrow.orgid,orgrow.parentid,orgrow.kdqjyqylx,orgrow.levelname,orgrow.issuesbb,entryentity.seq,entryentity.org,entryentity.declare,entryentity.ybxmhwbl,entryentity.jzjthwbl,entryentity.ybxmysbl,entryentity.jzjtysbl,orgrow.id,entryentity.id");
        return TaxcOrgGroupService.filterByTaxtype(objs, taxType, effectdate, invaliddate);
    }

    /**
     * Takes no status. It loads through queryOrgGroupByOrgIdValid and filters with
     * filterByTaxtypeAndTime instead of filterByTaxtype, so results can differ from the
     * five-argument overload.
     */
    public static DynamicObjectCollection queryOrgGroupByOrgIdAndTaxType(Long orgId, String taxType, Date effectdate, Date invaliddate) {
        DynamicObjectCollection objs = TaxcOrgGroupDao.queryOrgGroupByOrgIdValid(orgId, "id,modifier,createtime,modifytime,number,name,status,blwccl,enable,masterid,effectdate,invaliddate,creator,orgrow,taxtype,summaryorgtype,summaryway,entryentity,fpxssrfw,ybtsehffs,zfjgsefpfs,participation,prelevyrate,fixedratio,zjggdbl,billstatus,orgrow.seq,orgrow.orgcode,orgrow.orgname,orgrow.declaration,orgrow.shareid,orgrow.remark,orgrow.level,orgrow.collectorg,orgrow.orgid,orgrow.parentid,orgrow.kdqjyqylx,orgrow.levelname,orgrow.issuesbb,entryentity.seq,entryentity.org,entryentity.declare,entryentity.ybxmhwbl,entryentity.jzjthwbl,entryentity.ybxmysbl,entryentity.jzjtysbl,orgrow.id,entryentity.id");
        return TaxcOrgGroupService.filterByTaxtypeAndTime(objs, taxType, effectdate, invaliddate);
    }

    /**
     * Loads groups by their own ids and status, and returns the DAO's array without further
     * filtering.
     */
    public static DynamicObject[] queryOrgGroupByIds(List<Long> ids, String status) {
        return TaxcOrgGroupDao.queryOrgGroupByIds(ids, status, "id,modifier,createtime,modifytime,number,name,status,blwccl,enable,masterid,effectdate,invaliddate,creator,orgrow,taxtype,summaryorgtype,summaryway,entryentity,fpxssrfw,ybtsehffs,zfjgsefpfs,participation,prelevyrate,fixedratio,zjggdbl,billstatus,orgrow.seq,orgrow.orgcode,orgrow.orgname,orgrow.declaration,orgrow.shareid,orgrow.remark,orgrow.level,orgrow.collectorg,orgrow.orgid,orgrow.parentid,orgrow.kdqjyqylx,orgrow.levelname,orgrow.issuesbb,entryentity.seq,entryentity.org,entryentity.declare,entryentity.ybxmhwbl,entryentity.jzjthwbl,entryentity.ybxmysbl,entryentity.jzjtysbl,orgrow.id,entryentity.id");
    }

    /**
     * Looks groups up by member org ids rather than group ids.
     */
    public static DynamicObject[] queryOrgGroupByOrgIds(List<Long> orgIds) {
        DynamicObject[] dynamicObjects = TaxcOrgGroupDao.queryOrgGroupByOrgIds(orgIds, "id,modifier,createtime,modifytime,number,name,status,blwccl,enable,masterid,effectdate,invaliddate,creator,orgrow,taxtype,summaryorgtype,summaryway,entryentity,fpxssrfw,ybtsehffs,zfjgsefpfs,participation,prelevyrate,fixedratio,zjggdbl,billstatus,orgrow.seq,orgrow.orgcode,orgrow.orgname,orgrow.declaration,orgrow.shareid,orgrow.remark,orgrow.level,orgrow.collectorg,orgrow.orgid,orgrow.parentid,orgrow.kdqjyqylx,orgrow.levelname,orgrow.issuesbb,entryentity.seq,entryentity.org,entryentity.declare,entryentity.ybxmhwbl,entryentity.jzjthwbl,entryentity.ybxmysbl,entryentity.jzjtysbl,orgrow.id,entryentity.id");
        // The validity date is the current time at each call, so the same ids can give different
        // results on different days.
        return TaxcOrgGroupService.filterByValidDate(dynamicObjects, new Date());
    }

    /**
     * Loads one group by number, with no status or date filter. Whatever the DAO returns for an
     * unknown number is passed straight through.
     */
    public static DynamicObject queryOrgGroupByNumber(String number) {
        return TaxcOrgGroupDao.queryOrgGroupByNumber(number, "id,modifier,createtime,modifytime,number,name,status,blwccl,enable,masterid,effectdate,invaliddate,creator,orgrow,taxtype,summaryorgtype,summaryway,entryentity,fpxssrfw,ybtsehffs,zfjgsefpfs,participation,prelevyrate,fixedratio,zjggdbl,billstatus,orgrow.seq,orgrow.orgcode,orgrow.orgname,orgrow.declaration,orgrow.shareid,orgrow.remark,orgrow.level,orgrow.collectorg,orgrow.orgid,orgrow.parentid,orgrow.kdqjyqylx,orgrow.levelname,orgrow.issuesbb,entryentity.seq,entryentity.org,entryentity.declare,entryentity.ybxmhwbl,entryentity.jzjthwbl,entryentity.ybxmysbl,entryentity.jzjtysbl,orgrow.id,entryentity.id");
    }

    /**
     * Uses the DAO's two-argument queryOrgGroupByIds, which takes no status and returns a
     * collection rather than an array. The rows are then filtered by declaration only, with no
     * date window.
     */
    public static DynamicObjectCollection queryOrgGroupByIdsAndDeclaration(List<Long> ids, String declaration) {
        DynamicObjectCollection objs = TaxcOrgGroupDao.queryOrgGroupByIds(ids, "id,modifier,createtime,modifytime,number,name,status,blwccl,enable,masterid,effectdate,invaliddate,creator,orgrow,taxtype,summaryorgtype,summaryway,entryentity,fpxssrfw,ybtsehffs,zfjgsefpfs,participation,prelevyrate,fixedratio,zjggdbl,billstatus,orgrow.seq,orgrow.orgcode,orgrow.orgname,orgrow.declaration,orgrow.shareid,orgrow.remark,orgrow.level,orgrow.collectorg,orgrow.orgid,orgrow.parentid,orgrow.kdqjyqylx,orgrow.levelname,orgrow.issuesbb,entryentity.seq,entryentity.org,entryentity.declare,entryentity.ybxmhwbl,entryentity.jzjthwbl,entryentity.ybxmysbl,entryentity.jzjtysbl,orgrow.id,entryentity.id");
        return TaxcOrgGroupService.filterByDeclaration(objs, declaration);
    }

    /**
     * Filters one org's groups in the given status by summary org type and date window.
     */
    public static DynamicObjectCollection queryOrgGroupByOrgIdAndSummaryorgtype(Long orgId, String summaryorgtype, Date effectdate, Date invaliddate, String status) {
        DynamicObjectCollection objs = TaxcOrgGroupDao.queryOrgGroupByOrgId(orgId, status, "id,modifier,createtime,modifytime,number,name,status,blwccl,enable,masterid,effectdate,invaliddate,creator,orgrow,taxtype,summaryorgtype,summaryway,entryentity,fpxssrfw,ybtsehffs,zfjgsefpfs,participation,prelevyrate,fixedratio,zjggdbl,billstatus,orgrow.seq,orgrow.orgcode,orgrow.orgname,orgrow.declaration,orgrow.shareid,orgrow.remark,orgrow.level,orgrow.collectorg,orgrow.orgid,orgrow.parentid,orgrow.kdqjyqylx,orgrow.levelname,orgrow.issuesbb,entryentity.seq,entryentity.org,entryentity.declare,entryentity.ybxmhwbl,entryentity.jzjthwbl,entryentity.ybxmysbl,entryentity.jzjtysbl,orgrow.id,entryentity.id");
        return TaxcOrgGroupService.filterBySummaryorgtype(objs, summaryorgtype, effectdate, invaliddate);
    }

    /**
     * Like the four-argument org and declaration lookup, but with taxType first and a date window
     * added, through the five-argument filterByTaxtypeAndDeclaration.
     */
    public static DynamicObjectCollection queryOrgGroup(Long orgId, String taxType, String declaration, Date effectdate, Date invaliddate,String status) {
        DynamicObjectCollection objs = TaxcOrgGroupDao.queryOrgGroupByOrgId(orgId, status, "id,modifier,createtime,modifytime,number,name,status,blwccl,enable,masterid,effectdate,invaliddate,creator,orgrow,taxtype,summaryorgtype,summaryway,entryentity,fpxssrfw,ybtsehffs,zfjgsefpfs,participation,prelevyrate,fixedratio,zjggdbl,billstatus,orgrow.seq,orgrow.orgcode,orgrow.orgname,orgrow.declaration,orgrow.shareid,orgrow.remark,orgrow.level,orgrow.collectorg,orgrow.orgid,orgrow.parentid,orgrow.kdqjyqylx,orgrow.levelname,orgrow.issuesbb,entryentity.seq,entryentity.org,entryentity.declare,entryentity.ybxmhwbl,entryentity.jzjthwbl,entryentity.ybxmysbl,entryentity.jzjtysbl,orgrow.id,entryentity.id");
        return TaxcOrgGroupService.filterByTaxtypeAndDeclaration(objs, taxType,declaration, effectdate, invaliddate);
    }

    /**
     * Applies only the date window to the org's groups in the given status. Tax type and
     * declaration are not checked.
     */
    public static DynamicObjectCollection queryOrgGroup(Long orgId, Date effectdate, Date invaliddate,String status) {
        DynamicObjectCollection objs = TaxcOrgGroupDao.queryOrgGroupByOrgId(orgId, status, "id,modifier,createtime,modifytime,number,name,status,blwccl,enable,masterid,effectdate,invaliddate,creator,orgrow,taxtype,summaryorgtype,summaryway,entryentity,fpxssrfw,ybtsehffs,zfjgsefpfs,participation,prelevyrate,fixedratio,zjggdbl,billstatus,orgrow.seq,orgrow.orgcode,orgrow.orgname,orgrow.declaration,orgrow.shareid,orgrow.remark,orgrow.level,orgrow.collectorg,orgrow.orgid,orgrow.parentid,orgrow.kdqjyqylx,orgrow.levelname,orgrow.issuesbb,entryentity.seq,entryentity.org,entryentity.declare,entryentity.ybxmhwbl,entryentity.jzjthwbl,entryentity.ybxmysbl,entryentity.jzjtysbl,orgrow.id,entryentity.id");
        return TaxcOrgGroupService.filterByValidDate(objs, effectdate, invaliddate);
    }

    /**
     * Returns every group record with the full field list and no status or date filter.
     */
    public static DynamicObject[] loadAllOrgGroup(){
        return TaxcOrgGroupDao.loadAllOrgGroup("id,modifier,createtime,modifytime,number,name,status,blwccl,enable,masterid,effectdate,invaliddate,creator,orgrow,taxtype,summaryorgtype,summaryway,entryentity,fpxssrfw,ybtsehffs,zfjgsefpfs,participation,prelevyrate,fixedratio,zjggdbl,billstatus,orgrow.seq,orgrow.orgcode,orgrow.orgname,orgrow.declaration,orgrow.shareid,orgrow.remark,orgrow.level,orgrow.collectorg,orgrow.orgid,orgrow.parentid,orgrow.kdqjyqylx,orgrow.levelname,orgrow.issuesbb,entryentity.seq,entryentity.org,entryentity.declare,entryentity.ybxmhwbl,entryentity.jzjthwbl,entryentity.ybxmysbl,entryentity.jzjtysbl,orgrow.id,entryentity.id");
    }
}
