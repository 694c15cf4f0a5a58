/*
 * Finds which tax organizations take data from a given accounting organization, by reading the
 * relation entity with a date-validity filter.
 */
package kd.taxc.tctb.service;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 税务组织与核算组织的取数关系服务
 * <p>
 * 关系记录在实体 tctb_org_takedata：taxorg（税务组织）、accountorg（核算组织）、effectdate（生效日期）、invaliddate（失效日期，可空）。
 */
public class TaxOrgTakeRelationServiceHelper {

    private static final String TCTB_ORG_TAKEDATA = "tctb_org_takedata";

    private TaxOrgTakeRelationServiceHelper() {
    }

    /**
     * 核算组织在指定日期对应的税务组织（按生效日期倒序）
     */
    public static List<Long> getTaxOrgByAccountingOrg(Long accountOrg, Date date) {
        QFilter filter = new QFilter("accountorg", "=", accountOrg);
        if (date != null) {
            // Both bounds are inclusive and a missing bound counts as open, so a relation with no
            // invalid date stays valid from its effect date onward. With a null date, every
            // relation of the accounting organization is returned.
            filter.and(new QFilter("effectdate", "<=", date).or(QFilter.isNull("effectdate")));
            filter.and(new QFilter("invaliddate", ">=", date).or(QFilter.isNull("invaliddate")));
        }
        DynamicObjectCollection relations = QueryServiceHelper.query(TCTB_ORG_TAKEDATA, "taxorg",
                new QFilter[]{filter}, "effectdate desc");
        // distinct keeps the first occurrence, so each tax organization appears once, at the
        // position of its latest effect date.
        return relations.stream().map(v -> v.getLong("taxorg")).distinct().collect(Collectors.toList());
    }
}
