/*
 * Loads license allocation rows from tctb_license_from and license group records from
 * tctb_license_group through BusinessDataServiceHelper. Allocation queries build a QFilter and
 * pass it to one private loader. The group-based queries add status B and the current license
 * version, and return a fixed field list with no ordering.
 */
package kd.taxc.tctb.business.taxclicense;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.common.metadata.MetadataUtil;
import kd.taxc.license.LicenseGroupUtil;

public class TaxcLicenseDao {
    /**
     * selectFields and orderBy are passed straight to the load call. The result holds one
     * DynamicObject per matching id.
     */
    public static DynamicObject[] queryTaxLicenseByIds(List<Long> ids, String selectFields, String orderBy) {
        QFilter qFilter = new QFilter("id", "in", ids);
        return loadTaxLicenseByQfilter(selectFields, qFilter, orderBy);
    }

    // 根据条件查询许可分配数据
    private static DynamicObject[] loadTaxLicenseByQfilter(String selectFields, QFilter qfilter,String orderBy) {
        return BusinessDataServiceHelper.load("tctb_license_from", selectFields,
                new QFilter[]{qfilter},orderBy);
    }

    // 根据id查询许可分组
    public static DynamicObject queryTaxLicenseGroupById(Long groupid){
        // Loads every subfield of the group entity, and returns the single record whose id
        // matches.
        return BusinessDataServiceHelper.loadSingle("tctb_license_group", MetadataUtil.getAllSubFieldString("tctb_license_group"),
                new QFilter[]{new QFilter("id", "=", groupid)});
    }

    //根据分组ID查询当前版本下状态为B的许可分配数据
    public static DynamicObject[] queryTaxLicenseByGroupId(Long groupId) {
        QFilter qFilter =  new QFilter("group","=",groupId);
        // The status and version conditions narrow the group match, so allocation rows saved under
        // another version of the same group are left out.
        qFilter.and(new QFilter("licensestatus", "=", "B"));
        qFilter.and(new QFilter("ver", "=", LicenseGroupUtil.getVersion()));
        return loadTaxLicenseByQfilter("id,unifiedsocialcode,activeuserid,canceluserid,activedate,canceldate,password,group,licensestatus,orgid,ver",qFilter,null);
    }

    //根据分组ID列表查询当前版本下状态为B的许可分配数据
    public static DynamicObject[] queryTaxLicenseByGroupIds(List<Long> groupIds) {
        // Same as the single-group query, but matches any group in the list with "in".
        QFilter qFilter =  new QFilter("group","in",groupIds);
        qFilter.and(new QFilter("licensestatus", "=", "B"));
        qFilter.and(new QFilter("ver", "=", LicenseGroupUtil.getVersion()));
        return loadTaxLicenseByQfilter("id,unifiedsocialcode,activeuserid,canceluserid,activedate,canceldate,password,group,licensestatus,orgid,ver",qFilter,null);
    }

}
