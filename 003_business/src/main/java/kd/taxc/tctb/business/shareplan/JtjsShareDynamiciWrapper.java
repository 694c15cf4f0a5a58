/*
 * Wraps one share-plan record and pulls out the org and rule objects referenced by its orgentity
 * and ruleentity entries, so callers can look them up by id. The constructor builds both lists
 * once from the entries. Every later lookup and count scans those lists and compares each object's
 * "id", so later changes to the record's entry collections are not reflected. Two wrappers can be
 * compared either by the record's stored id or by object identity.
 */
package kd.taxc.tctb.business.shareplan;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class JtjsShareDynamiciWrapper {

    private DynamicObject shareDyn;
    private List<DynamicObject> planDyns;
    private List<DynamicObject> orgDyns;

    public DynamicObject getShareDyn() {
        return shareDyn;
    }

    public List<DynamicObject> getPlanDyns() {
        return planDyns;
    }

    public List<DynamicObject> getOrgDyns() {
        return orgDyns;
    }

    public JtjsShareDynamiciWrapper(DynamicObject shareDyn) {

        this.shareDyn = shareDyn;
        List<List<DynamicObject>> entrys = getShareEntry(shareDyn);
        // getShareEntry adds org objects first and rule objects second, so these two reads depend
        // on index 0 holding orgs and index 1 holding rules.
        this.planDyns = entrys.get(1);
        this.orgDyns = entrys.get(0);

    }

    public String getNumber() {
        return shareDyn.getString("number");
    }

    public List<Long> getPlanIds() {
        return planDyns.stream().map(dyn -> getLongId(dyn)).collect(Collectors.toList());
    }

    public List<Long> getOrgIds() {
        return orgDyns.stream().map(dyn -> getLongId(dyn)).collect(Collectors.toList());
    }

    /**
     * Counts every rule object with this id and returns true only for two or more. For rule ids
     * [5, 7, 5], planId 5 counts 2 and gives true, while planId 7 counts 1 and gives false.
     */
    public boolean existMultiPlan(Long planId) {

        int n = 0;
        for (DynamicObject dyn : planDyns) {
            Long id = getLongId(dyn);
            if (id.compareTo(planId) == 0) {
                n++;
            }
        }
        return n > 1;
    }

    public boolean existMultiOrg(Long orgId) {

        int n = 0;
        for (DynamicObject dyn : orgDyns) {
            Long id = getLongId(dyn);
            if (id.compareTo(orgId) == 0) {
                n++;
            }
        }
        return n > 1;
    }

    /**
     * Returns the first org object whose id matches, or null when none does; existOrg depends on
     * that null.
     */
    public DynamicObject getOrg(Long orgId) {

        for (DynamicObject dyn : orgDyns) {
            Long id = getLongId(dyn);
            if (id.compareTo(orgId) == 0) {
                return dyn;
            }
        }
        return null;
    }

    public DynamicObject getPlan(Long planId) {

        for (DynamicObject dyn : planDyns) {
            Long id = getLongId(dyn);
            if (id.compareTo(planId) == 0) {
                return dyn;
            }
        }
        return null;
    }

    public boolean existOrg(Long orgId) {

        return getOrg(orgId) != null;
    }

    public boolean existPlan(Long planId) {

        return getPlan(planId) != null;
    }

    private List<List<DynamicObject>> getShareEntry(DynamicObject share) {

        List<List<DynamicObject>> list = new ArrayList<>(4);

        DynamicObjectCollection orgEntrys = share.getDynamicObjectCollection("orgentity");
        List<DynamicObject> orgDyns = orgEntrys.stream().map(item -> item.getDynamicObject("org"))
            .collect(Collectors.toList());
        DynamicObjectCollection planEntitys = share.getDynamicObjectCollection("ruleentity");
        List<DynamicObject> planDyns = planEntitys.stream().map(item -> item.getDynamicObject("rule"))
            .collect(Collectors.toList());

        list.add(orgDyns);
        list.add(planDyns);

        return list;
    }

    private Long getLongId(DynamicObject dyn) {

        return dyn.getLong("id");
    }

    /**
     * An id that is null or zero never counts as equal. Two records that both carry id 0 give
     * false even when they are the same object; isSameObj covers that case by reference.
     */
    public boolean isSameId(JtjsShareDynamiciWrapper other) {

        Long thisShareId = getLongId(this.shareDyn);
        Long otherShareId = getLongId(other.getShareDyn());

        if (thisShareId == null || otherShareId == null) {
            return false;
        }

        if (thisShareId.longValue() == 0 || otherShareId.longValue() == 0) {
            return false;
        }

        if (thisShareId.compareTo(otherShareId) == 0) {
            return true;
        }

        return false;
    }

    public boolean isSameObj(JtjsShareDynamiciWrapper other) {

        return this.shareDyn == other.getShareDyn();
    }
}
