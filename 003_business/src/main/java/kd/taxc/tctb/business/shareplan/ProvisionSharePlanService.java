/*
 * Narrows loaded share plans to the rules in force during a period. The plan objects passed in are
 * changed in place, and the returned collection holds only those that keep at least one rule.
 */
package kd.taxc.tctb.business.shareplan;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.common.util.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

public class ProvisionSharePlanService {

    /**
     * 分摊方案筛选：只保留生效日期跟期间有交集的规则分录，没有剩余规则的方案不返回
     *
     * @param docs
     * @param startDate
     * @param endDate
     * @return
     */
    public static DynamicObjectCollection filterEffective(DynamicObject[] docs, Date startDate, Date endDate) {
        DynamicObjectCollection objs = new DynamicObjectCollection();
        DynamicObject rule = null;
        DynamicObjectCollection entries = null;
        for (DynamicObject doc : docs) {
            entries = new DynamicObjectCollection();
            for (DynamicObject ruleEntry : doc.getDynamicObjectCollection("ruleentity")) {
                rule = ruleEntry.getDynamicObject("rule");
                if (ObjectUtils.isNotEmpty(rule) && isEffectiveForCollection(rule, startDate, endDate)) {
                    entries.add(ruleEntry);
                }
            }
            if (entries.size() > 0) {
                // This replaces the entry collection on the caller's own object, so the dropped
                // entries are gone from the docs array too, not only from the result.
                doc.set("ruleentity", entries);
                objs.add(doc);
            }
        }
        return objs;
    }

    public static boolean isEffectiveForCollection(DynamicObject entry, Date startDate, Date endDate) {

        // Both rule dates are cut to whole days before the overlap check. A non-null, non-empty
        // result from getIntersectionDate counts as overlap.
        Date beginTime = DateUtils.trunc(entry.getDate("startdate"), "yyyy-MM-dd");
        Date endTime = DateUtils.trunc(entry.getDate("enddate"), "yyyy-MM-dd");

        Date[] date = DateUtils.getIntersectionDate(beginTime, endTime, startDate, endDate);
        if (date != null && date.length > 0) {
            return true;
        }
        return false;
    }
}
