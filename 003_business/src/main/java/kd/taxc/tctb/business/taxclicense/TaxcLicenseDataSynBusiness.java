/*
 * Synchronises license-grant rows in tctb_license_from for one authorization group, under a
 * distributed lock so only one caller runs at a time. syncData first removes duplicate rows that
 * share organization, group and version. Then, for group "38" only, it fills in rows for the
 * current license version: it carries over rows with status B or C from the newest earlier version
 * that has any (5.0, then 4.0, then 3.0), and adds a status-A row for each tax organization in the
 * org tree that is still missing. For any other version prefix, the source is the older
 * tctb_license entity and rows are written as version 3.0. Existing rows are never modified; only
 * organizations without a row for that group and version get new ones.
 */
package kd.taxc.tctb.business.taxclicense;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.common.util.TreeUtils;
import kd.taxc.license.LicenseGroupUtil;

public class TaxcLicenseDataSynBusiness {
    private static Log logger = LogFactory.getLog(TaxcLicenseDataSynBusiness.class);
    
    /**
     * Entity number used by every ORM query, delete and new record in this class; deleteData works
     * on the table t_tctb_license_from with raw SQL instead.
     */
    private static String TCTB_LICENSE_FROM ="tctb_license_from";
    /**
     * Deletes every tctb_license_from record whose group equals 0, for any organization or
     * version; it does not take the sync lock.
     */
    public static void delDate() {
        DeleteServiceHelper.delete(TCTB_LICENSE_FROM,new QFilter[] {new QFilter("group","=",0)});
    }
    
    /**
     * When the named lock is not obtained, the call only logs and touches no data. Duplicates are
     * removed before new rows are added, so the later existence checks run against the cleaned
     * table; group is handed to sysData, which acts only on "38".
     */
    public static void syncData(String ver, String group) {
        DLock lock = null;
        try {
            lock = DLock.create("taxc/license/syncData");
            boolean getLock = lock.tryLock();
            if(getLock){
                deleteData();
                sysData(group);
            }else {
                logger.info("TaxcLicenseDataSynBusiness.syncData没有拿到锁！");
            }
        }finally {
            if(lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * 删除同一组织、授权组、版本下的重复记录，每组只保留一条
     */
    private static void deleteData() {
        // The first pass collects only the organization ids that own at least one duplicated
        // (forgid, fgroupid, fver) key, so the second query is limited to those organizations.
        StringBuilder existSql = new StringBuilder();
        existSql.append("select forgid from t_tctb_license_from group by forgid,fgroupid,fver having count(1)>1");
        Set<Long> orgIds = new HashSet<>(10);
        try(DataSet dataSet = DB.queryDataSet(TaxcLicenseDataSynBusiness.class.getName(),DBRoute.of("taxc"),existSql.toString())){
            // No duplicated key means nothing to delete; returning here also keeps an empty IN
            // list out of the next query.
            if(dataSet == null || !dataSet.hasNext()){
                return;
            }
            for (Row row : dataSet) {
                orgIds.add(row.getLong("forgid"));
            }
        }
        if(orgIds.size() == 0){
            return;
        };
        SqlBuilder querySql = new SqlBuilder();
        querySql.append(" select fid ,forgid ,fgroupid ,fver FROM t_tctb_license_from  where ",new Object[] {});
        // Sorting by key and then flicensestatus descending puts the row with the highest status
        // value first in each key group, and that first row is the one kept. Keys of these
        // organizations that have no duplicates simply keep their single row.
        querySql.appendIn("forgid", orgIds.toArray()).append(" order by forgid,fgroupid,fver,flicensestatus desc",new Object[] {});
        List<Object> deleteIds =  new ArrayList<>(100);
        Map<String,Object> retainIdMap =  new HashMap<>(100);
        try(DataSet dataSet =  DB.queryDataSet(TaxcLicenseDataSynBusiness.class.getName(),DBRoute.of("taxc"),querySql)){
            for (Row row : dataSet) {
                // Example: rows for org 100, group 38, version 5.0 arriving with statuses C, B, A
                // share the key "100_38_5.0"; the C row's fid is retained and the B and A fids go
                // to deleteIds.
                String groupKey = String.format("%s_%s_%s", row.getString("forgid"), row.getString("fgroupid"), row.getString("fver"));
                Object value = retainIdMap.get(groupKey);
                if(value == null){
                    retainIdMap.put(groupKey, row.getLong("fid"));
                }else {
                    deleteIds.add(row.getLong("fid"));
                }
            }
        }
        
        // All surplus rows are removed in one statement by fid, and the removed ids are logged.
        if(!deleteIds.isEmpty()){
            SqlBuilder deleteSql =  new SqlBuilder();
            deleteSql.append(" delete from t_tctb_license_from where ",new Object[] {});
            deleteSql.appendIn("fid", deleteIds);
            DB.execute(DBRoute.of("taxc"),deleteSql);
            logger.info("TaxcLicenseDataSynBusiness.deleteData,deleteIds:{}",deleteIds.toString());
        }
    }
    
    
    /**
     * Any group other than "38", including null, does nothing. The version prefix picks the
     * source: a 6 build copies from 5.0, a 5 build from 4.0 and a 4 build from 3.0, each falling
     * back to older versions when nothing qualifies.
     */
    private static void sysData(Object nodeId) {
        if(null!= nodeId && "38".equals(nodeId.toString())) {
            if(LicenseGroupUtil.getVersion().startsWith("6")) {
                DynamicObjectCollection history_data = queryHistoryV6Data(nodeId);
                saveData(history_data, nodeId, LicenseGroupUtil.getVersion());
            }else if (LicenseGroupUtil.getVersion().startsWith("5")) {
                DynamicObjectCollection history_data = queryHistoryV5Data(nodeId);
                saveData(history_data, nodeId, LicenseGroupUtil.getVersion());
            }else if (LicenseGroupUtil.getVersion().startsWith("4")) {
                DynamicObjectCollection history_data = queryHistoryV4Data(nodeId);
                saveData(history_data, nodeId, LicenseGroupUtil.getVersion());
                
            }else {
                //查询旧的授权组数据，排除未分发
                DynamicObjectCollection tctb = QueryServiceHelper.query("tctb_license","orgfield,licensestatus,activeuserid,canceluserid,activedate,canceldate", new QFilter[]{new QFilter("status","!=","1")});
                //查询组织树
                DynamicObjectCollection dos = TreeUtils.getOrgLists();
                //查询组织数据
                DynamicObjectCollection doc1 = QueryServiceHelper.query("bastax_taxorg", "id,unifiedsocialcode", null);
                // Tax organizations are indexed by id so that sysData3 can look up the
                // unifiedsocialcode and test whether a tree node is a tax organization.
                Map<String, DynamicObject> doc = new HashMap<>();
                for (DynamicObject d : doc1) {
                    doc.put(d.getString("id"), d);
                }
                sysData3(nodeId, doc, tctb, dos);
            }
        }
    }
    
    /**
     * nodeId must be a String holding an integer, because it is cast and parsed for the filter.
     * Any orgid that already has a 3.0 row in this group is skipped.
     */
    private static void sysData3(Object nodeId, Map<String, DynamicObject> doc, DynamicObjectCollection tctb, DynamicObjectCollection dos) {
        if(null == nodeId) {
            return;
        }
        DynamicObjectCollection result = QueryServiceHelper.query(TCTB_LICENSE_FROM,"orgid",new QFilter[]{new QFilter("group","=",Integer.parseInt((String)nodeId)),new QFilter("ver","=","3.0")});
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject d : result) {
            map.put(d.getString("orgid"), d);
        }
        List<DynamicObject> list = new ArrayList<>();
        // Each old license row whose orgfield is not yet mapped becomes a new record. Putting it
        // into map right away means a repeated orgfield yields only one record.
        for (DynamicObject r : tctb) {
            DynamicObject temp = map.get(r.getString("orgfield"));
            if(null == temp){
                DynamicObject d = new DynamicObject(EntityMetadataCache.getDataEntityType(TCTB_LICENSE_FROM));
                d.set("orgid", r.getString("orgfield"));
                map.put(r.getString("orgfield"),d);
                d.set("group",nodeId);
                d.set("ver","3.0");
                // The code is copied only when the org has a bastax_taxorg record; otherwise the
                // field stays unset.
                if(null != doc.get(r.getString("orgfield"))) {
                    d.set("unifiedsocialcode", doc.get(r.getString("orgfield")).get("unifiedsocialcode"));
                }
                // Status, users and dates are carried over from the old row only when nodeId is
                // "34"; for any other group the new record starts with status A.
                if("34".equals(nodeId)) {
                    d.set("licensestatus", r.get("licensestatus"));
                    d.set("activeuserid", r.get("activeuserid"));
                    d.set("canceluserid", r.get("canceluserid"));
                    d.set("activedate", r.get("activedate"));
                    d.set("canceldate", r.get("canceldate"));
                }else {
                    d.set("licensestatus", "A");
                }
                // The password is computed only after the other fields are set, so
                // LicenseGroupUtil.password receives the filled record together with the group.
                d.set("password", LicenseGroupUtil.password(d,nodeId+""));
                list.add(d);
            }
        }
        for (DynamicObject r : dos) {
            DynamicObject temp = map.get(r.getString("id"));
            // A tree node gets a status-A row only if it is a tax organization and has no existing
            // or just-created record.
            if(null == temp && null !=doc.get(r.getString("id"))){
                DynamicObject d = new DynamicObject(EntityMetadataCache.getDataEntityType(TCTB_LICENSE_FROM));
                d.set("orgid", r.getString("id"));
                map.put(r.getString("id"),d);
                d.set("group",nodeId);
                d.set("unifiedsocialcode", doc.get(r.getString("id")).get("unifiedsocialcode"));
                d.set("licensestatus", "A");
                d.set("ver","3.0");
                d.set("password", LicenseGroupUtil.password(d,nodeId+""));
                list.add(d);
            }
        }
        
        if (list.size() > 0) {
            // One save persists every new record; nothing is written when the list is empty.
            SaveServiceHelper.save(list.toArray(new DynamicObject[1]));
        }
    }
    
    /**
     * Returns the 5.0 rows with status B or C if there are any, otherwise delegates down the
     * chain. Example: with no qualifying 5.0 rows but three 4.0 rows, the three 4.0 rows are
     * returned.
     */
    private static DynamicObjectCollection queryHistoryV6Data(Object nodeId) {
        DynamicObjectCollection doc_ver_5 = queryDataByVer(nodeId, "5.0");
        if(doc_ver_5.size() > 0) {
            return doc_ver_5;
        }
        return queryHistoryV5Data(nodeId);
    }
    
    private static DynamicObjectCollection queryHistoryV5Data(Object nodeId) {
        DynamicObjectCollection doc_ver_4 = queryDataByVer(nodeId, "4.0");
        if(doc_ver_4.size() > 0) {
            return doc_ver_4;
        }
        return queryHistoryV4Data(nodeId);
    }

    private static DynamicObjectCollection queryHistoryV4Data(Object nodeId) {
        DynamicObjectCollection doc_ver_3 = queryDataByVer(nodeId, "3.0");
        if(doc_ver_3.size() > 0) {
            return doc_ver_3;
        }
        // When no earlier version has B or C rows, the empty collection makes saveData add only
        // the org-tree rows.
        return new DynamicObjectCollection();
    }
    
    
    
    private static DynamicObjectCollection queryDataByVer(Object nodeId,String ver) {
        // Only this group's rows with status B or C count as history. An org whose older row had
        // any other status can still get a status-A row from the org-tree pass in saveData, if it
        // is a tax organization in the tree.
        DynamicObjectCollection docs = QueryServiceHelper.query(TCTB_LICENSE_FROM,"orgid,unifiedsocialcode,licensestatus,activeuserid,canceluserid,activedate,canceldate,ver",new QFilter[]{
                new QFilter("group","=",Integer.parseInt((String)nodeId)),
                new QFilter("ver","in",new String[] {ver}),
                new QFilter("licensestatus","in",new String[] {"B","C"})
        });
        return docs;
    }

    /**
     * Uses the same two passes as sysData3, but for the given version: history rows first, then
     * status-A rows from the org tree. Existing rows are looked up by orgid for this group and
     * target version, so running the sync again adds nothing for orgs already present.
     */
    private static void saveData(DynamicObjectCollection tctb, Object nodeId, String ver) {
        // 查询组织数据
        DynamicObjectCollection doc1 = QueryServiceHelper.query("bastax_taxorg", "id,unifiedsocialcode", null);
        Map<String, DynamicObject> doc = new HashMap<>();
        for (DynamicObject d : doc1) {
            doc.put(d.getString("id"), d);
        }
        DynamicObjectCollection dos = TreeUtils.getOrgLists();
        
        DynamicObjectCollection result = QueryServiceHelper.query(TCTB_LICENSE_FROM,
                "orgid",
                new QFilter[] { new QFilter("group", "=", Integer.parseInt((String) nodeId)),
                        new QFilter("ver", "=", ver) });
        Map<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject d : result) {
            map.put(d.getString("orgid"), d);
        }
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject r : tctb) {
            DynamicObject temp = map.get(r.getString("orgid"));
            if (null == temp) {
                DynamicObject d = new DynamicObject(EntityMetadataCache.getDataEntityType(TCTB_LICENSE_FROM));
                d.set("orgid", r.getString("orgid"));
                // Registering the new record in map stops a repeated orgid in tctb, and the
                // org-tree pass, from creating a second row for the same org.
                map.put(r.getString("orgid"), d);
                d.set("group", nodeId);
                d.set("ver", ver);
                // Unlike the org-tree pass, this takes the social code from the history row rather
                // than from bastax_taxorg.
                d.set("unifiedsocialcode", r.getString("unifiedsocialcode"));
                d.set("licensestatus", r.get("licensestatus"));
                d.set("activeuserid", r.get("activeuserid"));
                d.set("canceluserid", r.get("canceluserid"));
                d.set("activedate", r.get("activedate"));
                d.set("canceldate", r.get("canceldate"));
                d.set("password", LicenseGroupUtil.password(d, nodeId + ""));
                list.add(d);
            }
        }
        for (DynamicObject r : dos) {
            DynamicObject temp = map.get(r.getString("id"));
            if (null == temp && null != doc.get(r.getString("id"))) {
                DynamicObject d = new DynamicObject(EntityMetadataCache.getDataEntityType(TCTB_LICENSE_FROM));
                d.set("orgid", r.getString("id"));
                map.put(r.getString("id"), d);
                d.set("group", nodeId);
                d.set("unifiedsocialcode", doc.get(r.getString("id")).get("unifiedsocialcode"));
                d.set("licensestatus", "A");
                d.set("ver", ver);
                d.set("password", LicenseGroupUtil.password(d, nodeId + ""));
                list.add(d);
            }
        }

        if (list.size() > 0) {
            SaveServiceHelper.save(list.toArray(new DynamicObject[1]));
        }
    }

}
