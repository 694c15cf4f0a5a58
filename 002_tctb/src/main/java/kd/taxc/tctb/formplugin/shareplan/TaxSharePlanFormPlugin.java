/*
 * Form plugin for the share plan tctb_jsfa_shareplan on AbstractSharePlanFormPlugin, backed by
 * TaxSharePlanBusiness. preOpenForm sets the form caption from a localized resource. The F7 hooks
 * narrow the org and rule choices, and the loaders fetch either the plan list or one plan by id.
 * Unlike ProvisionSharePlanFormPlugin, it adds no permission checks of its own.
 */
package kd.taxc.tctb.formplugin.shareplan;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.formplugin.shareplan.AbstractSharePlanFormPlugin;
import kd.taxc.tctb.business.shareplan.TaxSharePlanBusiness;

public class TaxSharePlanFormPlugin extends AbstractSharePlanFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCaption(ResManager.loadKDString("共享计税方案", "TaxSharePlanFormPlugin_0",
                "taxc-tctb-formplugin", new Object[0]));
    }

    /**
     * The org F7 offers only orgs that queryTaxcOrgByOrgIdAndIsTaxpayer returns for the permitted
     * orgs, minus the orgs already in the selected plan row, so a row never lists an org twice.
     */
    protected void setOrgFilter(BeforeF7SelectEvent event) {

        List<Long> permOrgs = getPermOrgs();
        List<DynamicObject> orgs = TaxSharePlanBusiness.queryTaxcOrgByOrgIdAndIsTaxpayer(permOrgs);
        List<Long> orgIds = orgs.stream().map(o -> o.getLong("id")).collect(Collectors.toList());

        DynamicObjectCollection planEntity = this.getModel().getEntryEntity("planentity");
        DynamicObject row = planEntity.get(getSelectRows());
        // Org entries without a primary key or an org are skipped, so blank rows do not shape the
        // not-in filter.
        List<Long> entityOrgIds = row.getDynamicObjectCollection("orgentity").stream()
                .filter(o -> o.getPkValue() != null && o.getDynamicObject("org") != null)
                .map(v -> v.getLong("org.id")).collect(Collectors.toList());

        QFilter inOrgFilter = new QFilter("id", "in", orgIds);
        QFilter notInOrgFilter = new QFilter("id", "not in", entityOrgIds);
        event.getCustomQFilters().add(inOrgFilter);
        event.getCustomQFilters().add(notInOrgFilter);
    }

    protected void setRuleFilter(BeforeF7SelectEvent event) {
        // Every rule already present in ruleentity with a key and a rule set is excluded from the
        // rule F7.
        DynamicObjectCollection rules = this.getModel().getEntryEntity("ruleentity");
        List<Long> ruleIds = rules.stream()
                .filter(o -> o.getPkValue() != null && o.getDynamicObject("rule") != null)
                .map(v -> v.getLong("rule.id")).collect(Collectors.toList());
        QFilter ruleIdsFilter = new QFilter("id", "not in", ruleIds);
        event.getCustomQFilters().add(ruleIdsFilter);
    }

    protected DynamicObject[] loadPlanDatas() {
        return TaxSharePlanBusiness.queryTaxSharePlanByIds(null);
    }

    protected DynamicObject loadPlanData(Long id) {
        return TaxSharePlanBusiness.queryTaxSharePlanById(id);
    }

    protected String getSharePlanEntityName() {
        return "tctb_jsfa_shareplan";
    }

}
