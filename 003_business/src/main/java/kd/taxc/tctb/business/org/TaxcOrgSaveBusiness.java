/*
 * Syncs license link rows ("tctb_license_from") with the unified social credit codes of the
 * organisations named in a JSON payload. handle reads the org ids and asks
 * TaxcOrgDataServiceHelper for their China tax-system tax org records. If none come back, it
 * clears the code on the orgs' existing non-"B" licenses. Otherwise it uses each org's China entry
 * code to update existing licenses (dealExsitData) or create new ones (dealNoData,
 * newLicenseDynamicObject). All of these add to one shared saveObjs list, which is saved in a
 * single "save" operation.
 */
package kd.taxc.tctb.business.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.common.util.DBUtils;
import kd.taxc.license.LicenseGroupUtil;
import kd.taxc.tctb.business.enums.lisense.LisenseVesionEnum;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseBusiness;

public class TaxcOrgSaveBusiness {

    /**
     * Returns the number of objects collected into saveObjs, which is 0 for a null or empty
     * payload. The result of the save operation itself is not read.
     */
    public static Object handle(String content) {

        // The payload must be a JSON array of objects, each holding an "org" object with an "id".
        // A missing "org" or "id" raises a NullPointerException in the mapping below.
        List<LinkedHashMap> taxcOrglist = SerializationUtils.fromJsonString(content, List.class);
        List<DynamicObject> saveObjs = new ArrayList<>(taxcOrglist == null ? 0 : taxcOrglist.size());
        if (!CollectionUtils.isEmpty(taxcOrglist)) {
            List<Long> ids = taxcOrglist.stream().map(o -> {
                String s = ((Map) o.get("org")).get("id").toString();
                return Long.valueOf(s);
            }).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(ids)) {
                // 获取税务机关组织
                TaxResult<List<DynamicObject>> listTaxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByIds(ids, TaxationsysMappingEnum.CHN.getId());
                // With no China tax org record for any requested id, no credit code can be looked
                // up. The orgs' existing licenses are instead loaded and have their code cleared.
                if (listTaxResult == null || CollectionUtils.isEmpty((Collection) listTaxResult.getData()))  {
                    //获取组织中的证书数据
                    DynamicObject[] licenseObjs = TaxcLicenseBusiness.queryTaxcLicenseByOrgIds(ids);
                    if (licenseObjs != null && licenseObjs.length > 0) {
                        DynamicObject licenseObj = null;
                        int size = licenseObjs.length;
                        for (int i = 0; i < size; i++) {
                            licenseObj = licenseObjs[i];
                            // Licenses in status "B" are skipped, so they keep their code and are
                            // not saved.
                            if (!"B".equals(licenseObj.getString("licensestatus"))) {
                                licenseObj.set("unifiedsocialcode", null);
                                saveObjs.add(licenseObj);
                            }
                        }
                        // 没有税务机关组织数据将信用代码置为null
                        if (!CollectionUtils.isEmpty(saveObjs))
                            OperationServiceHelper.executeOperate("save", "tctb_license_from", saveObjs.toArray(new DynamicObject[]{}), OperateOption.create());
                    }
                    // Returns early so the tax-org path below never runs with a null or empty
                    // result.
                    return saveObjs.size();
                }
                List<Long> orgIds = listTaxResult.getData().stream().map(o -> o.getLong("org.id")).collect(Collectors.toList());
                // Collectors.toMap throws IllegalStateException if two tax org records share an
                // org.id. The query must therefore return at most one record per org.
                Map<Long, DynamicObject> orgMap = listTaxResult.getData().stream().collect(Collectors.toMap(o -> o.getLong("org.id"), o -> o));
                if (!CollectionUtils.isEmpty(orgIds)) {
                    // 获取组织中的证书数据
                    DynamicObject[] licenseObjs = TaxcLicenseBusiness.queryTaxcLicenseByOrgIds(orgIds);
                    // Licenses are loaded only for orgs that have a tax org record. Ids from the
                    // payload without one are ignored on this path.
                    if (licenseObjs != null && licenseObjs.length > 0) {
                        // 处理有证书的数据
                        dealExsitData(orgIds, orgMap, saveObjs,licenseObjs);
                    } else {
                        // 处理没有证书的数据
                        dealNoData(orgIds, orgMap, saveObjs);
                    }
                }

                // Every path through the branch above adds only to saveObjs, so one save covers
                // both updated and newly built licenses.
                if (!CollectionUtils.isEmpty(saveObjs))
                    OperationServiceHelper.executeOperate("save", "tctb_license_from", saveObjs.toArray(new DynamicObject[]{}), OperateOption.create());
            }

        }
        return saveObjs.size();
    }

    // 处理没有获取到证书的数据
    private static void dealNoData(List<Long> orgIds, Map<Long, DynamicObject> orgMap, List<DynamicObject> saveObjs) {
        // Every org gets a fresh set of current-version license rows. The code comes from the
        // first China entry, or is null when none exists.
        orgIds.stream().forEach(o -> {
            String unifiedsocialcode = null;
            // orgMap.get(o) cannot be null here, because orgIds and orgMap are built from the same
            // query result.
            Optional<DynamicObject> first = orgMap.get(o).getDynamicObjectCollection("entryentity").stream().filter(f -> f.getLong("entry_taxationsys.id") == (TaxationsysMappingEnum.CHN.getId())).findFirst();
            if (first.isPresent()) {
                unifiedsocialcode = first.get().getString("entry_unifiedsocialcode");
            }
                newLicenseDynamicObject(saveObjs, o, unifiedsocialcode);
        });
    }

    // 处理有证书的数据
    private static void dealExsitData(List<Long> orgIds, Map<Long, DynamicObject> orgMap, List<DynamicObject> saveObjs, DynamicObject[] licenseObjs) {
        // Groups licenses per org so each org's rows are handled together. Orgs absent from the
        // map have no license yet.
        Map<Long, List<DynamicObject>> collect = Arrays.stream(licenseObjs).collect(Collectors.groupingBy(s -> s.getLong("orgid.id")));
        orgIds.stream().forEach(o -> {
            String unifiedsocialcode = null;
            Optional<DynamicObject> first = orgMap.get(o).getDynamicObjectCollection("entryentity").stream().filter(f -> f.getLong("entry_taxationsys.id") == (TaxationsysMappingEnum.CHN.getId())).findFirst();
            if (first.isPresent()) {
                unifiedsocialcode = first.get().getString("entry_unifiedsocialcode");
            }
            // Example: an org with one "A" license of an old version and one "B" license. The "A"
            // row gets the new code, new current-version rows are built, and both existing rows
            // are saved, the "B" one unchanged.
            if (collect.containsKey(o)) {
                // Copied to an effectively final local so the lambda below can capture it.
                String finalUnifiedsocialcode = unifiedsocialcode;
                // 更新关联关系的信用代码
                collect.get(o).stream().forEach(s->{
                    if (!"B".equals(s.getString("licensestatus"))) {
                        s.set("unifiedsocialcode", finalUnifiedsocialcode);
                    }
                });
                // 检查当前版本的关联关系是否存在，没有就创建一条，默认创建不同分组的数据
                Optional<DynamicObject> licenseFirst = collect.get(o).stream().filter(s -> LicenseGroupUtil.getVersion().equals(s.getString("ver"))).findFirst();
                if (!licenseFirst.isPresent()) {
                    newLicenseDynamicObject(saveObjs, o, unifiedsocialcode);
                }
                // All of the org's licenses are added, including unchanged "B" rows.
                saveObjs.addAll(collect.get(o));
            } else {
                newLicenseDynamicObject(saveObjs, o, unifiedsocialcode);
            }
        });
    }

    // 构建关联关系的数据
    private static void newLicenseDynamicObject(List<DynamicObject> saveObjs, Long o, String unifiedsocialcode) {
        // Builds one row per group of each LisenseVesionEnum whose version equals the current one.
        // A matching version with groups g1 and g2 adds two rows; no matching version adds none.
        String version = LicenseGroupUtil.getVersion();
        for (LisenseVesionEnum lisenseVesionEnum : LisenseVesionEnum.values()) {
            if (lisenseVesionEnum.getVersion().equals(version)) {
                for (Long group : lisenseVesionEnum.getGroup()) {
                    DynamicObject d = BusinessDataServiceHelper.newDynamicObject("tctb_license_from");
                    // A new id is drawn for each row.
                    d.set("id", DBUtils.getLongId("tctb_license_from"));
                    d.set("orgid", o);
                    d.set("group", group);
                    d.set("unifiedsocialcode", unifiedsocialcode);
                    d.set("licensestatus", "A");
                    d.set("ver", lisenseVesionEnum.getVersion());
                    // The password is set last and is computed from the row itself plus the group
                    // as text, so the other fields are already filled in when it is computed.
                    d.set("password", LicenseGroupUtil.password(d, group+""));
                    saveObjs.add(d);

                }
            }
        }
    }

}
