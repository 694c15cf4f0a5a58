// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper (written from this project's calls).
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Tax orgs from the store. Entity "bastax_taxorg": a tax org's id is its org's id (the bos_org id), "org" refers to
 * that bos_org; header fields taxpayer, istaxpayer, unifiedsocialcode, status, licensestatus; entry "entryentity",
 * one row per taxation system: entry_taxationsys (bd_taxationsys), entry_status ("1" in use, "0" disabled),
 * entry_istaxpayer (boolean), entry_taxpayer, entry_unifiedsocialcode, entry_taxpayerdetail.
 */
public class TaxcOrgDataServiceHelper {

    public static final String ENTITY = "bastax_taxorg";

    private static final String FIELDS = "id,org,taxpayer,istaxpayer,unifiedsocialcode,status,licensestatus,entryentity,"
            + "entryentity.entry_taxationsys,entryentity.entry_status,entryentity.entry_istaxpayer,"
            + "entryentity.entry_taxpayer,entryentity.entry_unifiedsocialcode,entryentity.entry_taxpayerdetail";

    /** Tax orgs of the given orgs that have a row for the taxation system (in any state). */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByIds(List<Long> ids, Long taxationsysId) {
        return TaxResult.ok(filter(load(ids), entry -> taxationsysId == null || sameTaxationsys(entry, taxationsysId)));
    }

    /** All tax orgs of the given orgs. */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIds(List<Long> orgIds) {
        return TaxResult.ok(Arrays.asList(load(orgIds)));
    }

    /** Tax orgs of the given orgs that are tax payers, in the given taxation system or (null) in any. */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIdsAndIsTaxpayer(List<Long> orgIds, Long taxationsysId) {
        return TaxResult.ok(filter(load(orgIds), entry -> entry.getBoolean("entry_istaxpayer")
                && (taxationsysId == null || sameTaxationsys(entry, taxationsysId))));
    }

    /**
     * Tax orgs of the given orgs that have a row for the taxation system (isInclude true) or a row for another
     * taxation system (isInclude false).
     */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIdsAndTaxationsysId(List<Long> orgIds, Long taxationsysId,
            boolean isInclude) {
        return TaxResult.ok(filter(load(orgIds), entry -> taxationsysId == null
                || (isInclude == sameTaxationsys(entry, taxationsysId))));
    }

    /** All tax orgs of the given orgs, as an array. */
    public static TaxResult<DynamicObject[]> queryAllTaxcOrgByOrgIds(List<Long> orgIds) {
        return TaxResult.ok(load(orgIds));
    }

    private static DynamicObject[] load(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[]{new QFilter("org.id", "in", orgIds)});
    }

    private static boolean sameTaxationsys(DynamicObject entry, Long taxationsysId) {
        DynamicObject taxationsys = entry.getDynamicObject("entry_taxationsys");
        return taxationsys != null && taxationsysId.equals(taxationsys.getPkValue() instanceof Number
                ? ((Number) taxationsys.getPkValue()).longValue() : null);
    }

    private static List<DynamicObject> filter(DynamicObject[] taxOrgs, Predicate<DynamicObject> entryTest) {
        if (taxOrgs.length == 0) {
            return Collections.emptyList();
        }
        List<DynamicObject> result = new ArrayList<>(taxOrgs.length);
        for (DynamicObject taxOrg : taxOrgs) {
            DynamicObjectCollection entries = taxOrg.getDynamicObjectCollection("entryentity");
            if (entries.stream().anyMatch(entryTest)) {
                result.add(taxOrg);
            }
        }
        return result.stream().collect(Collectors.toList());
    }
}
