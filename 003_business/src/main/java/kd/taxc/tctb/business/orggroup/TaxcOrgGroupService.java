/*
 * Narrows tax organization group rows that were already fetched, such as those TaxcOrgGroupDao
 * returns, in memory without querying again. Each public filter walks its input once and keeps the
 * rows that pass all of its private predicates. It returns them in input order in a new container
 * and leaves the input untouched. The predicates compare taxtype, summaryway, summaryorgtype or
 * orgrow.declaration by StringUtils.equals, and check a row's effectdate and invaliddate against
 * either a requested range or a single date.
 */
package kd.taxc.tctb.business.orggroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.taxc.common.util.DateUtils;

import org.apache.commons.collections.CollectionUtils;

public class TaxcOrgGroupService {

    /**
     * Returns an empty collection, not null, when docs is null or empty. Because the checks are
     * joined with &&, the date check runs only for rows whose tax type and summary way already
     * match.
     */
    public static DynamicObjectCollection filterByTaxtypeAndSummaryway(DynamicObjectCollection docs, String taxtype, String summaryway, Date effectdate, Date invaliddate) {

        DynamicObjectCollection objs = new DynamicObjectCollection();
        if (CollectionUtils.isNotEmpty(docs)) {
            for (DynamicObject doc : docs) {
                if (isCurrentTaxType(doc, taxtype) && isCurrentSummaryway(doc, summaryway) && isBetweenValidDate(doc, effectdate, invaliddate)) {
                    objs.add(doc);
                }
            }
        }
        return objs;
    }

    public static DynamicObjectCollection filterBySummaryway(DynamicObjectCollection docs, String summaryway, Date effectdate, Date invaliddate) {

        DynamicObjectCollection objs = new DynamicObjectCollection();
        if (CollectionUtils.isNotEmpty(docs)) {
            for (DynamicObject doc : docs) {
                if (isCurrentSummaryway(doc, summaryway) && isBetweenValidDate(doc, effectdate, invaliddate)) {
                    objs.add(doc);
                }
            }
        }
        return objs;
    }

    public static DynamicObjectCollection filterByTaxtypeAndDeclaration(DynamicObjectCollection docs, String taxtype, String declaration, Date effectdate, Date invaliddate) {

        DynamicObjectCollection objs = new DynamicObjectCollection();
        if (CollectionUtils.isNotEmpty(docs)) {
            for (DynamicObject doc : docs) {
                if (isCurrentTaxType(doc, taxtype) && isCurrentDeclaration(doc, declaration) && isBetweenValidDate(doc, effectdate, invaliddate)) {
                    objs.add(doc);
                }
            }
        }
        return objs;
    }

    /**
     * This overload has no dates: rows pass on tax type and declaration alone, whatever their
     * validity period.
     */
    public static DynamicObjectCollection filterByTaxtypeAndDeclaration(DynamicObjectCollection docs, String taxtype, String declaration) {

        DynamicObjectCollection objs = new DynamicObjectCollection();
        if (CollectionUtils.isNotEmpty(docs)) {
            for (DynamicObject doc : docs) {
                if (isCurrentTaxType(doc, taxtype) && isCurrentDeclaration(doc, declaration)) {
                    objs.add(doc);
                }
            }
        }
        return objs;
    }

    public static DynamicObjectCollection filterByDeclaration(DynamicObjectCollection docs, String declaration) {

        DynamicObjectCollection objs = new DynamicObjectCollection();
        if (CollectionUtils.isNotEmpty(docs)) {
            for (DynamicObject doc : docs) {
                if (isCurrentDeclaration(doc, declaration)) {
                    objs.add(doc);
                }
            }
        }
        return objs;
    }

    public static DynamicObjectCollection filterByTaxtype(DynamicObjectCollection docs, String taxtype) {

        DynamicObjectCollection objs = new DynamicObjectCollection();

        // This filter, the next one and filterByTaxtypeAndTime have no emptiness guard, so docs
        // must be non-null here.
        for (DynamicObject doc : docs) {
            if (isCurrentTaxType(doc, taxtype)) {
                objs.add(doc);
            }
        }

        return objs;
    }
    public static DynamicObjectCollection filterByTaxtype(final DynamicObjectCollection docs, String taxtype, Date effectdate, Date invaliddate) {

        DynamicObjectCollection objs = new DynamicObjectCollection();

        for (DynamicObject doc : docs) {
            if (isCurrentTaxType(doc, taxtype) && isBetweenValidDate(doc, effectdate, invaliddate) ) {
                objs.add(doc);
            }
        }

        return objs;
    }

    /**
     * Differs from the dated filterByTaxtype only in using the day-truncated range check, so the
     * time of day in the requested dates does not decide the result.
     */
    public static DynamicObjectCollection filterByTaxtypeAndTime(final DynamicObjectCollection docs, String taxtype, Date effectdate, Date invaliddate) {

        DynamicObjectCollection objs = new DynamicObjectCollection();

        for (DynamicObject doc : docs) {
            if (isCurrentTaxType(doc, taxtype) && isBetweenValidDateByDay(doc, effectdate, invaliddate) ) {
                objs.add(doc);
            }
        }

        return objs;
    }

    public static DynamicObjectCollection filterByValidDate(DynamicObjectCollection docs, Date effectdate, Date invaliddate) {

        DynamicObjectCollection objs = new DynamicObjectCollection();

        if (CollectionUtils.isNotEmpty(docs)) {
            for (DynamicObject doc : docs) {
                if (isBetweenValidDate(doc, effectdate, invaliddate)) {
                    objs.add(doc);
                }
            }
        }

        return objs;
    }

    /**
     * Single-date variant that keeps rows valid at that instant. It returns an empty array, never
     * null, when docs is null or empty.
     */
    public static DynamicObject[] filterByValidDate(DynamicObject[] docs, Date date) {
        List<DynamicObject> list = new ArrayList<>();
        if(docs != null && docs.length > 0){
            for (DynamicObject doc : docs) {
                if (isBetweenValidDate(doc, date)) {
                    list.add(doc);
                }
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObjectCollection filterBySummaryorgtype(DynamicObjectCollection docs, String summaryorgtype, Date effectdate, Date invaliddate) {
        DynamicObjectCollection objs = new DynamicObjectCollection();
        if (CollectionUtils.isNotEmpty(docs)) {
            for (DynamicObject doc : docs) {
                if (isCurrentSummaryorgtype(doc, summaryorgtype) && isBetweenValidDate(doc, effectdate, invaliddate)) {
                    objs.add(doc);
                }
            }
        }
        return objs;
    }

    private static Boolean isCurrentTaxType(DynamicObject doc, String taxtype){
        return StringUtils.equals(taxtype, doc.getString("taxtype"));
    }

    /**
     * Reads orgrow.declaration from the entry row, so the input rows must have been fetched with
     * that field among the selected fields.
     */
    private static Boolean isCurrentDeclaration(DynamicObject doc, String declaration){
        return StringUtils.equals(declaration, doc.getString("orgrow.declaration"));
    }

    private static Boolean isCurrentSummaryway(DynamicObject doc, String summaryway){
        return StringUtils.equals(summaryway, doc.getString("summaryway"));
    }

    private static Boolean isCurrentSummaryorgtype(DynamicObject doc, String summaryorgtype){
        return StringUtils.equals(summaryorgtype, doc.getString("summaryorgtype"));
    }

    private static Boolean isBetweenValidDateByDay(DynamicObject doc, Date effectdate, Date invaliddate){
        //开始日期与截止日期均取传入日期当日的0时0分0秒后再比较
        effectdate = DateUtils.getDayFirst(effectdate);
        invaliddate = DateUtils.getDayFirst(invaliddate);
        if(doc != null){
            // With both ends truncated, a request ending at 18:00 on the day a row's invaliddate
            // falls, stored at midnight, passes here. It fails in isBetweenValidDate, which
            // compares the raw times.
            if(doc.getDate("invaliddate") != null){
                return !effectdate.before(doc.getDate("effectdate")) && !invaliddate.after(doc.getDate("invaliddate"));
            } else {
                return !effectdate.before(doc.getDate("effectdate")) ? true : false;
            }
        }
        return false;
    }


    /**
     * Checks that the requested range lies inside the row's validity period, inclusive at both
     * ends. For a row valid from day 1 to day 31, a request for days 5 to 31 passes, while days 5
     * to the next month's day 2 fails, as does any request starting before day 1. Date.before
     * throws NullPointerException on null, so effectdate and the row's effectdate must be set.
     */
    private static Boolean isBetweenValidDate(DynamicObject doc, Date effectdate, Date invaliddate){
        if(doc != null){
            if(doc.getDate("invaliddate") != null){
                return !effectdate.before(doc.getDate("effectdate")) && !invaliddate.after(doc.getDate("invaliddate"));
            } else {
                // A row with no invaliddate is open-ended, so only the start is compared and the
                // requested invaliddate is ignored.
                return !effectdate.before(doc.getDate("effectdate")) ? true : false;
            }
        }
        // A null row never passes.
        return false;
    }

    private static Boolean isBetweenValidDate(DynamicObject doc, Date date){
        if(doc != null){
            if(doc.getDate("invaliddate") != null){
                // Unlike the range check, invaliddate is exclusive here. For a row valid from day
                // 1 to day 10, day 9 passes and day 10 fails, while day 1 passes because
                // effectdate is inclusive.
                return !date.before(doc.getDate("effectdate")) && date.before(doc.getDate("invaliddate"));
            } else {
                return !date.before(doc.getDate("effectdate")) ? true : false;
            }
        }
        return false;
    }


}
