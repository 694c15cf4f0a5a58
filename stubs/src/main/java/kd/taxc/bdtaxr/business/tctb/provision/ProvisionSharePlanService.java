// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.business.tctb.provision.ProvisionSharePlanService (written from this project's calls).
package kd.taxc.bdtaxr.business.tctb.provision;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Filters of share plans (tctb_jtfa_shareplan: entry "ruleentity" with "rule" = an itp_proviston_plan, entry
 * "orgentity" with "org"). A plan's use "planuse" is a multi-select text such as ",1,2,": "1" provision (jt),
 * "2" tax payment (js).
 */
public class ProvisionSharePlanService {

    private static final String USE_JT = "1";
    private static final String USE_JS = "2";

    /**
     * Whether a plan's use fits: jt TRUE needs provision use, js TRUE needs tax-payment use, FALSE needs the use to be
     * absent, null does not care.
     */
    public static boolean checkPlanUseMulti(DynamicObject plan, Boolean jt, Boolean js) {
        if (plan == null) {
            return false;
        }
        String planUse = plan.containsProperty("planuse") ? plan.getString("planuse") : null;
        return fits(planUse, USE_JT, jt) && fits(planUse, USE_JS, js);
    }

    /** The share plan with only the rules whose use fits (see checkPlanUseMulti); null stays null. */
    public static DynamicObject filterPlanUse(DynamicObject sharePlan, Boolean jt, Boolean js) {
        if (sharePlan == null) {
            return null;
        }
        DynamicObjectCollection rules = sharePlan.getDynamicObjectCollection("ruleentity");
        rules.removeIf(row -> !checkPlanUseMulti(row.getDynamicObject("rule"), jt, js));
        return sharePlan;
    }

    /** The share plans that keep at least one rule whose use fits, each with only those rules. */
    public static DynamicObject[] filterPlanUse(DynamicObject[] sharePlans, Boolean jt, Boolean js) {
        List<DynamicObject> result = new ArrayList<>(sharePlans == null ? 0 : sharePlans.length);
        if (sharePlans != null) {
            for (DynamicObject plan : sharePlans) {
                if (plan != null && !filterPlanUse(plan, jt, js).getDynamicObjectCollection("ruleentity").isEmpty()) {
                    result.add(plan);
                }
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * Same filter, in place, on query rows (one row per rule, column "ruleentity.rule.planuse") or on whole plans:
     * rows whose rule does not fit are removed.
     */
    public static void filterPlanUseCollection(Collection<DynamicObject> rows, Boolean jt, Boolean js) {
        if (rows == null) {
            return;
        }
        Iterator<DynamicObject> it = rows.iterator();
        while (it.hasNext()) {
            DynamicObject row = it.next();
            if (row.containsProperty("ruleentity.rule.planuse")) {
                String planUse = row.getString("ruleentity.rule.planuse");
                if (!fits(planUse, USE_JT, jt) || !fits(planUse, USE_JS, js)) {
                    it.remove();
                }
            } else if (row.containsProperty("ruleentity")) {
                if (filterPlanUse(row, jt, js).getDynamicObjectCollection("ruleentity").isEmpty()) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Share plans that some of the orgs share and that keep at least one rule that is enabled, of the taxation
     * system, of the tax category (or of none: 0/empty) and in force for some day between start and end (null
     * dates are open); each plan keeps only those rules.
     */
    public static DynamicObjectCollection filter(List<DynamicObject> sharePlans, List<Long> orgIds, Long categoryId,
            Long taxationsysId, Date startDate, Date endDate) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        if (sharePlans == null) {
            return result;
        }
        for (DynamicObject plan : sharePlans) {
            if (plan == null || !sharedBy(plan, orgIds)) {
                continue;
            }
            DynamicObjectCollection rules = plan.getDynamicObjectCollection("ruleentity");
            rules.removeIf(row -> !ruleFits(row.getDynamicObject("rule"), categoryId, taxationsysId, startDate, endDate));
            if (!rules.isEmpty()) {
                result.add(plan);
            }
        }
        return result;
    }

    private static boolean sharedBy(DynamicObject plan, List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return true;
        }
        for (DynamicObject row : plan.getDynamicObjectCollection("orgentity")) {
            Long orgId = refId(row, "org");
            if (orgId != null && orgIds.contains(orgId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean ruleFits(DynamicObject rule, Long categoryId, Long taxationsysId, Date start, Date end) {
        if (rule == null || !"1".equals(rule.getString("enable"))) {
            return false;
        }
        if (taxationsysId != null && !taxationsysId.equals(refId(rule, "taxsystem"))) {
            return false;
        }
        if (categoryId != null) {
            Long taxType = refId(rule, "taxtype");
            if (taxType != null && taxType != 0L && !categoryId.equals(taxType)) {
                return false;
            }
        }
        Date ruleStart = rule.getDate("startdate");
        Date ruleEnd = rule.getDate("enddate");
        if (end != null && ruleStart != null && ruleStart.after(end)) {
            return false;
        }
        return start == null || ruleEnd == null || !ruleEnd.before(start);
    }

    private static boolean fits(String planUse, String use, Boolean wanted) {
        if (wanted == null) {
            return true;
        }
        boolean has = planUse != null && (("," + planUse + ",").contains("," + use + ","));
        return wanted == has;
    }

    private static Long refId(DynamicObject obj, String field) {
        if (!obj.containsProperty(field)) {
            return null;
        }
        Object value = obj.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().isEmpty() ? null : Long.valueOf(value.toString());
    }
}
