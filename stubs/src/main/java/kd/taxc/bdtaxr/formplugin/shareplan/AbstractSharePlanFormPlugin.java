// Stand-in for the Kingdee tax module class kd.taxc.bdtaxr.formplugin.shareplan.AbstractSharePlanFormPlugin (written from this project's calls).
package kd.taxc.bdtaxr.formplugin.shareplan;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Base of the forms that keep share plans (tctb_jtfa_shareplan / tctb_jsfa_shareplan: number, name, enable,
 * entry "ruleentity" with "rule", entry "orgentity" with "org").
 * <p>
 * The form's model: header "id" (long, the plan shown; 0 for a new one), "number", "name"; entry "planentity" listing
 * every plan ("planid" long, "plannumber", "planname", sub-entry "orgentity" with "org" = the orgs sharing it);
 * entry "ruleentity" with "rule" = the rules of the plan shown. Controls: "org" and "rule" (F7 fields, filtered by
 * the hooks setOrgFilter / setRuleFilter), "planentity" (entry grid: clicking a row shows that plan), toolbar
 * "toolbarap" with items "bar_new" (start a new plan) and "bar_save" (save the plan shown, after beforeSavePlan).
 */
public abstract class AbstractSharePlanFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {

    protected static final String PLAN_ENTRY = "planentity";
    protected static final String ORG_ENTRY = "orgentity";
    protected static final String RULE_ENTRY = "ruleentity";
    private static final String PROJECT = "taxc-bdtaxr-formplugin";
    private static final String VIEW_PERM = "47150e89000000ac";

    protected abstract void setOrgFilter(BeforeF7SelectEvent event);

    protected abstract void setRuleFilter(BeforeF7SelectEvent event);

    protected abstract DynamicObject[] loadPlanDatas();

    protected abstract DynamicObject loadPlanData(Long id);

    protected abstract String getSharePlanEntityName();

    /** Called before a plan is saved; false stops the save. */
    protected boolean beforeSavePlan() {
        return true;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = getControl("org");
        if (org != null) {
            org.addBeforeF7SelectListener(this);
        }
        BasedataEdit rule = getControl("rule");
        if (rule != null) {
            rule.addBeforeF7SelectListener(this);
        }
        EntryGrid plans = getControl(PLAN_ENTRY);
        if (plans != null) {
            plans.addRowClickListener(this);
        }
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadPlans();
        if (getModel().getEntryRowCount(PLAN_ENTRY) > 0) {
            showPlan(0);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("org".equals(name)) {
            setOrgFilter(evt);
        } else if ("rule".equals(name)) {
            setRuleFilter(evt);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        if (row >= 0 && row < getModel().getEntryRowCount(PLAN_ENTRY)) {
            showPlan(row);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("bar_new".equals(evt.getItemKey())) {
            newPlan();
        } else if ("bar_save".equals(evt.getItemKey())) {
            savePlan();
        }
    }

    /** Orgs the current user may see on the share-plan entity (all orgs when the user holds the right for all). */
    protected List<Long> getPermOrgs() {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "tctb",
                getSharePlanEntityName(), VIEW_PERM);
        List<Long> orgIds = new ArrayList<>();
        if (result == null) {
            return orgIds;
        }
        if (result.hasAllOrgPerm()) {
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
                orgIds.add(org.getLong("id"));
            }
            return orgIds;
        }
        orgIds.addAll(result.getHasPermOrgs());
        return orgIds;
    }

    /** Index of the plan row in hand (the current row of planentity). */
    protected int getSelectRows() {
        int row = getModel().getEntryCurrentRowIndex(PLAN_ENTRY);
        return row < 0 ? 0 : row;
    }

    /** Lets the user edit the plan shown, or not. */
    protected void setEditEnable(boolean enable) {
        getView().setEnable(enable, "number", "name", RULE_ENTRY, PLAN_ENTRY, "bar_save");
    }

    /** Fills planentity with every plan and the orgs that share it. */
    protected void loadPlans() {
        DynamicObject[] plans = loadPlanDatas();
        getModel().deleteEntryData(PLAN_ENTRY);
        if (plans == null || plans.length == 0) {
            return;
        }
        getModel().batchCreateNewEntryRow(PLAN_ENTRY, plans.length);
        DynamicObjectCollection rows = getModel().getEntryEntity(PLAN_ENTRY);
        for (int i = 0; i < plans.length; i++) {
            DynamicObject plan = plans[i];
            getModel().setValue("planid", plan.getPkValue(), i);
            getModel().setValue("plannumber", plan.getString("number"), i);
            getModel().setValue("planname", plan.getString("name"), i);
            DynamicObjectCollection orgRows = rows.get(i).getDynamicObjectCollection(ORG_ENTRY);
            orgRows.clear();
            for (DynamicObject planOrg : plan.getDynamicObjectCollection(ORG_ENTRY)) {
                DynamicObject orgRow = orgRows.addNew();
                orgRow.set("id", planOrg.getPkValue());
                orgRow.set("org", planOrg.getDynamicObject("org"));
            }
        }
        getView().updateView(PLAN_ENTRY);
    }

    /** Shows the plan of a planentity row: its number, name and rules. */
    protected void showPlan(int row) {
        DynamicObject planRow = getModel().getEntryEntity(PLAN_ENTRY).get(row);
        long id = planRow.getLong("planid");
        DynamicObject plan = id == 0 ? null : loadPlanData(id);
        getModel().setValue("id", id);
        getModel().setValue("number", plan == null ? planRow.getString("plannumber") : plan.getString("number"));
        getModel().setValue("name", plan == null ? planRow.getString("planname") : plan.getString("name"));
        getModel().deleteEntryData(RULE_ENTRY);
        if (plan != null) {
            DynamicObjectCollection rules = plan.getDynamicObjectCollection(RULE_ENTRY);
            if (!rules.isEmpty()) {
                getModel().batchCreateNewEntryRow(RULE_ENTRY, rules.size());
                for (int i = 0; i < rules.size(); i++) {
                    DynamicObject rule = rules.get(i).getDynamicObject("rule");
                    getModel().setValue("rule", rule == null ? null : rule.getPkValue(), i);
                }
            }
        }
        getView().updateView(RULE_ENTRY);
    }

    /** Starts a new, empty plan (a new planentity row). */
    protected void newPlan() {
        getModel().createNewEntryRow(PLAN_ENTRY);
        getModel().setValue("id", 0L);
        getModel().setValue("number", null);
        getModel().setValue("name", null);
        getModel().deleteEntryData(RULE_ENTRY);
    }

    /** Saves the plan shown: number, name, the rules of ruleentity and the orgs of its planentity row. */
    protected void savePlan() {
        if (!beforeSavePlan()) {
            return;
        }
        String entity = getSharePlanEntityName();
        Object idValue = getModel().getValue("id");
        long id = idValue instanceof Number ? ((Number) idValue).longValue() : 0L;
        DynamicObject plan = id == 0 ? BusinessDataServiceHelper.newDynamicObject(entity)
                : BusinessDataServiceHelper.loadSingle(id, entity);
        if (plan == null) {
            plan = BusinessDataServiceHelper.newDynamicObject(entity);
        }
        plan.set("number", getModel().getValue("number"));
        plan.set("name", getModel().getValue("name"));
        if (plan.get("enable") == null) {
            plan.set("enable", "1");
        }
        DynamicObjectCollection rules = plan.getDynamicObjectCollection(RULE_ENTRY);
        rules.clear();
        for (DynamicObject row : getModel().getEntryEntity(RULE_ENTRY)) {
            if (row.getDynamicObject("rule") != null) {
                rules.addNew().set("rule", row.getDynamicObject("rule"));
            }
        }
        DynamicObjectCollection orgs = plan.getDynamicObjectCollection(ORG_ENTRY);
        orgs.clear();
        int planRow = getSelectRows();
        DynamicObjectCollection planRows = getModel().getEntryEntity(PLAN_ENTRY);
        if (planRow < planRows.size()) {
            for (DynamicObject row : planRows.get(planRow).getDynamicObjectCollection(ORG_ENTRY)) {
                if (row.getDynamicObject("org") != null) {
                    orgs.addNew().set("org", row.getDynamicObject("org"));
                }
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", entity, new DynamicObject[]{plan},
                OperateOption.create());
        if (result.isSuccess()) {
            Object savedId = result.getSuccessPkIds().isEmpty() ? plan.getPkValue() : result.getSuccessPkIds().get(0);
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractSharePlanFormPlugin_0", PROJECT));
            loadPlans();
            DynamicObjectCollection rows = getModel().getEntryEntity(PLAN_ENTRY);
            for (int i = 0; i < rows.size(); i++) {
                if (String.valueOf(savedId).equals(String.valueOf(rows.get(i).get("planid")))) {
                    showPlan(i);
                    break;
                }
            }
        } else {
            getView().showOperationResult(result, ResManager.loadKDString("保存", "AbstractSharePlanFormPlugin_1", PROJECT));
        }
    }
}
