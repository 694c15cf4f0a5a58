// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper (written from this project's calls).
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.BillStatusConstant;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;

/**
 * Tax-main records (tctb_tax_main) of the Chinese taxation system that are in force: audited, with the tax org's
 * row for that taxation system in use. When the tax basic data app's services are deployed (the class
 * kd.taxc.tctb.mservice.ServiceFactory is there), the question goes to its TaxcMainMService through the dispatcher;
 * otherwise the same filter runs on the store here.
 */
public class TaxcMainDataServiceHelper {

    private static final String SERVICE_FACTORY = "kd.taxc.tctb.mservice.ServiceFactory";

    /** Org ids (the records' tax orgs) of all records in force. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIds() {
        Long chn = TaxationsysMappingEnum.CHN.getId();
        if (serviceDeployed()) {
            return TaxResult.of(DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxcMainMService",
                    "queryTaxcMainOrgIds", chn));
        }
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject doc : loadInForce(null, chn)) {
            DynamicObject taxOrg = doc.getDynamicObject("taxorg");
            Long orgId = taxOrg == null ? null : toLong(taxOrg.getPkValue());
            if (orgId != null && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        return TaxResult.ok(orgIds);
    }

    /** The records in force of the given orgs, whole. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIds(List<Long> orgIds) {
        Long chn = TaxationsysMappingEnum.CHN.getId();
        if (serviceDeployed()) {
            TaxResult<List<Object>> ids = TaxResult.of(DispatchServiceHelper.invokeBizService("taxc", "tctb",
                    "TaxcMainMService", "queryTaxcMainByOrgIds", orgIds, chn));
            if (!ids.isSuccess()) {
                return TaxResult.fail(ids.getCode(), ids.getMessage());
            }
            List<Long> pks = new ArrayList<>();
            if (ids.getData() != null) {
                for (Object id : ids.getData()) {
                    pks.add(toLong(id));
                }
            }
            if (pks.isEmpty()) {
                return TaxResult.ok(new ArrayList<>(0));
            }
            return TaxResult.ok(Arrays.asList(BusinessDataServiceHelper.load(TaxcMainConstant.ENTITYNAME,
                    TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, new QFilter[]{new QFilter("id", "in", pks)})));
        }
        if (orgIds == null || orgIds.isEmpty()) {
            return TaxResult.ok(new ArrayList<>(0));
        }
        return TaxResult.ok(loadInForce(orgIds, chn));
    }

    private static List<DynamicObject> loadInForce(List<Long> orgIds, Long taxationsysId) {
        QFilter filter = new QFilter("taxationsys", "=", taxationsysId);
        if (orgIds != null) {
            filter.and(TaxcMainConstant.taxOrgQFilter(orgIds));
        }
        DynamicObject[] docs = BusinessDataServiceHelper.load(TaxcMainConstant.ENTITYNAME,
                TaxcMainConstant.TAXC_MAIN_BASE_INFO_FILED, new QFilter[]{filter});
        List<DynamicObject> result = new ArrayList<>(docs.length);
        for (DynamicObject doc : docs) {
            if (BillStatusConstant.isBillStatus(doc) && taxOrgInUse(doc.getDynamicObject("taxorg"), taxationsysId)) {
                result.add(doc);
            }
        }
        return result;
    }

    private static boolean taxOrgInUse(DynamicObject taxOrg, Long taxationsysId) {
        if (taxOrg == null) {
            return false;
        }
        DynamicObjectCollection entries = taxOrg.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            DynamicObject sys = entry.getDynamicObject("entry_taxationsys");
            if (sys != null && taxationsysId.equals(toLong(sys.getPkValue())) && "1".equals(entry.getString("entry_status"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean serviceDeployed() {
        try {
            Class.forName(SERVICE_FACTORY, false, TaxcMainDataServiceHelper.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? null : Long.valueOf(value.toString());
    }
}
