// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.business.taxcmain.TaxcMainBusiness (written from this project's calls).
package kd.taxc.bdtaxr.business.taxcmain;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.constant.tctb.BillStatusConstant;

/** Filters over loaded tax-main records (tctb_tax_main with their tax org "taxorg" and its rows). */
public class TaxcMainBusiness {

    /**
     * Keeps the records that pass the checks asked for: audited (checkBillStatus), the tax org's row for the
     * record's taxation system in use (checkStatus), that row a tax payer (checkTaxpayer); taxationsysId, when
     * given, also requires the record's taxation system to be that one.
     */
    public static List<DynamicObject> filterCommonBatch(List<DynamicObject> docs, boolean checkBillStatus, boolean checkStatus,
            boolean checkTaxpayer, Long taxationsysId) {
        List<DynamicObject> result = new ArrayList<>(docs == null ? 0 : docs.size());
        if (docs == null) {
            return result;
        }
        for (DynamicObject doc : docs) {
            if (doc == null) {
                continue;
            }
            Long docSys = refId(doc.getDynamicObject("taxationsys"));
            if (taxationsysId != null && !taxationsysId.equals(docSys)) {
                continue;
            }
            if (checkBillStatus && !BillStatusConstant.isBillStatus(doc)) {
                continue;
            }
            if (checkStatus || checkTaxpayer) {
                DynamicObject row = taxOrgRow(doc.getDynamicObject("taxorg"), docSys);
                if (row == null || (checkStatus && !"1".equals(row.getString("entry_status")))
                        || (checkTaxpayer && !row.getBoolean("entry_istaxpayer"))) {
                    continue;
                }
            }
            result.add(doc);
        }
        return result;
    }

    /** Keeps the records whose "registered here" flag (registerplace) equals the one asked for. */
    public static List<DynamicObject> filterIsRegisterPlaceBatch(List<DynamicObject> docs, boolean registerPlace) {
        List<DynamicObject> result = new ArrayList<>(docs == null ? 0 : docs.size());
        if (docs != null) {
            for (DynamicObject doc : docs) {
                if (doc != null && doc.getBoolean("registerplace") == registerPlace) {
                    result.add(doc);
                }
            }
        }
        return result;
    }

    private static DynamicObject taxOrgRow(DynamicObject taxOrg, Long taxationsysId) {
        if (taxOrg == null || taxationsysId == null) {
            return null;
        }
        for (DynamicObject row : taxOrg.getDynamicObjectCollection("entryentity")) {
            if (taxationsysId.equals(refId(row.getDynamicObject("entry_taxationsys")))) {
                return row;
            }
        }
        return null;
    }

    private static Long refId(DynamicObject ref) {
        if (ref == null || ref.getPkValue() == null) {
            return null;
        }
        Object pk = ref.getPkValue();
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString());
    }
}
