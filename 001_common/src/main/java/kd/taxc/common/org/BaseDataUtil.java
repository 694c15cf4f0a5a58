/*
 * Picks a default tax organization for a form from the orgs that the user may access and that have
 * rows in tctb_tax_main.
 */
package kd.taxc.common.org;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.common.util.PermissionUtils;

/**
 * 基础资料工具类
 */
public class BaseDataUtil {

    private BaseDataUtil() {
    }

    /**
     * 页面默认税务组织：当前组织有权限且已维护纳税主体信息时取当前组织，否则取第一个有权限且已维护纳税主体信息的组织；都没有时返回null
     */
    public static Long getDefaultOrg(IFormView view) {
        HasPermOrgResult permOrgs = PermissionUtils.getAllPermOrgs(view);
        QFilter filter = null;
        // With permission on all orgs no filter is applied, so every org in tctb_tax_main is a
        // candidate.
        if (!permOrgs.hasAllOrgPerm()) {
            filter = new QFilter("orgid", "in", permOrgs.getHasPermOrgs());
        }
        // Rows are ordered by org number, so the fallback below is the first permitted org in that
        // order.
        DynamicObjectCollection taxMains = QueryServiceHelper.query("tctb_tax_main", "orgid",
                filter == null ? new QFilter[0] : new QFilter[]{filter}, "orgid.number");
        // distinct drops repeated orgids when an org has several rows, keeping first-seen order.
        List<Long> orgIds = taxMains.stream().map(v -> v.getLong("orgid")).distinct().collect(Collectors.toList());
        long currentOrg = RequestContext.get().getOrgId();
        // E.g. permitted orgs with rows numbered 01 and 02: if the current org is 02 it is
        // returned, and if the current org is 03 with no row, 01 is returned.
        if (orgIds.contains(currentOrg)) {
            return currentOrg;
        }
        return orgIds.isEmpty() ? null : orgIds.get(0);
    }
}
