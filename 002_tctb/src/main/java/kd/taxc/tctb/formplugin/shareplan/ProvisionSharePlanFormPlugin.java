/*
 * Form plugin for the share plan tctb_jtfa_shareplan on AbstractSharePlanFormPlugin. It supplies
 * the plan loaders, the entity name, F7 filters for orgs and rules, and permission checks. Editing
 * is switched on or off after binding and whenever the number field changes. An unsaved plan is
 * judged by the new permission and a saved plan by the update permission. beforeSavePlan applies
 * the same split but shows an error instead of locking the form.
 */
package kd.taxc.tctb.formplugin.shareplan;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.formplugin.shareplan.AbstractSharePlanFormPlugin;
import kd.taxc.tctb.business.shareplan.ProvisionSharePlanBusiness;

public class ProvisionSharePlanFormPlugin extends AbstractSharePlanFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        settingEditable();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        //编码字段
        if ("number".equals(propertyName)) {
            settingEditable();
        }
    }

    /**
     * An id of null or 0 marks an unsaved plan, so the new permission decides; any other id needs
     * the update permission.
     */
    private void settingEditable() {
        Long id = (Long) getModel().getValue("id");
        if (id == null || id == 0) {
            if (!hasNewPerm()) {
                setEditEnable(false);
            } else {
                setEditEnable(true);
            }
        } else {
            if (!hasUpdatePerm()) {
                setEditEnable(false);
            } else {
                setEditEnable(true);
            }
        }
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    /**
     * The org F7 offers only orgs that queryTaxcOrgByOrgIdAndIsTaxpayer returns for the user's
     * permitted orgs, minus the orgs already in the selected plan row's orgentity, so the same org
     * is not added to a row twice.
     */
    protected void setOrgFilter(BeforeF7SelectEvent event) {

        List<Long> permOrgs = getPermOrgs();
        List<DynamicObject> orgs = ProvisionSharePlanBusiness.queryTaxcOrgByOrgIdAndIsTaxpayer(permOrgs);
        List<Long> orgIds = orgs.stream().map(o -> o.getLong("id")).collect(Collectors.toList());

        DynamicObjectCollection planEntity = this.getModel().getEntryEntity("planentity");
        // The value of getSelectRows() is used as the index of the current planentity row.
        DynamicObject row = planEntity.get(getSelectRows());
        // Entries with no primary key or no org are skipped, so blank rows add nothing to the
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
        // Rules already listed in ruleentity, with a key and a rule set, are excluded from the
        // rule F7.
        DynamicObjectCollection rules = this.getModel().getEntryEntity("ruleentity");
        List<Long> ruleIds = rules.stream()
                .filter(o -> o.getPkValue() != null && o.getDynamicObject("rule") != null)
                .map(v -> v.getLong("rule.id")).collect(Collectors.toList());
        QFilter ruleIdsFilter = new QFilter("id", "not in", ruleIds);
        event.getCustomQFilters().add(ruleIdsFilter);
    }

    protected DynamicObject[] loadPlanDatas() {
        return ProvisionSharePlanBusiness.querySharePlanByIds(null);
    }

    protected DynamicObject loadPlanData(Long id) {
        return ProvisionSharePlanBusiness.querySharePlanById(id);
    }

    protected String getSharePlanEntityName() {
        return "tctb_jtfa_shareplan";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    protected boolean beforeSavePlan() {
        return checkPermBeforeSave();
    }

    /**
     * Returns false, which stops the save, after showing the message for whichever permission is
     * missing; returns true when the required permission is granted.
     */
    private boolean checkPermBeforeSave(){
        Long id = (Long) getModel().getValue("id");
        if (id == null || id == 0) {
            if (!hasNewPerm()) {
                getView().showErrorNotification(ResManager.loadKDString("无“共享计税方案”的“新增”权限，请联系管理员。",
                        "ProvisionSharePlanFormPlugin_2", "taxc-tctb-formplugin", new Object[0]));
                return false;
            }
        } else {
            if (!hasUpdatePerm()) {
                getView().showErrorNotification(ResManager.loadKDString("无“共享计税方案”的“修改”权限，请联系管理员。",
                        "ProvisionSharePlanFormPlugin_1", "taxc-tctb-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    private boolean hasNewPerm() {
        return hasPerm("47156aff000000ac");
    }

    private boolean hasUpdatePerm() {
        return hasPerm("4715a0df000000ac");
    }

    /**
     * The check uses the current user, app tctb and form tctb_jtfa_shareplan_form, whichever
     * permission id is passed in.
     */
    private boolean hasPerm(String permId) {
        // 获取登录人
        boolean perm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                "tctb","tctb_jtfa_shareplan_form",permId);
        return perm;
    }
}
