/*
 * Edits a tax parameter plan that pairs a grid of parameter rows (paramentry) with a grid of orgs
 * (orgentry). The paramname picker lists parameters of the request's org, the paramvalue picker is
 * limited to the chosen parameter's avalibleval keys, and changing paramname clears that row's
 * value. Before bar_save or savecopy, duplicate rejects any org and parameter pair already held by
 * another plan. For savecopy the page cache carries state across calls: beforeItemClick sets
 * savecopy, afterDoOperation turns a successful Save into savecopyid, and afterCreateNewData
 * copies that saved plan's rows into the new data and removes the key.
 */
package kd.taxc.tctb.formplugin.param;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.common.formula.utils.JsonUtils;
import kd.taxc.common.util.StringUtil;

public class TaxParamPlanPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, AfterF7SelectListener {

    private static final String PARAM_NAME = "paramname";
    private static final String PARAM_VALUE = "paramvalue";
    private static final String ORG = "org";
    private static final String PARAM_ENTRY = "paramentry";
    private static final String ORG_ENTRY = "orgentry";
    private static final String TCTB_TAXPARAM_PLAN = "tctb_taxparam_plan";
    private static final String SAVECOPY = "savecopy";
    private static final String SAVECOPYID = "savecopyid";

    /**
     * paramname and paramvalue get both F7 listeners, org gets only the before listener, and item
     * clicks on toolbar tbmain go to beforeItemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit paramEdit = this.getControl(PARAM_NAME);
        paramEdit.addBeforeF7SelectListener(this);
        paramEdit.addAfterF7SelectListener(this);
        BasedataEdit paramValEdit = this.getControl(PARAM_VALUE);
        paramValEdit.addBeforeF7SelectListener(this);
        paramValEdit.addAfterF7SelectListener(this);
        BasedataEdit orgEdit = this.getControl(ORG);
        orgEdit.addBeforeF7SelectListener(this);
        Toolbar toolbarMain = this.getControl("tbmain");
        toolbarMain.addItemClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Only afterDoOperation sets this, after a successful save-and-copy; when it is blank the
        // new data is left as created.
        String id = this.getPageCache().get(SAVECOPYID);
        if (StringUtil.isNotBlank(id)) {
            // Loads the plan just saved, by the id kept in the cache, using this form's entity
            // type.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), this.getModel().getDataEntityType());
            DynamicObjectCollection params = dynamicObject.getDynamicObjectCollection(PARAM_ENTRY);
            // Existing rows are deleted first so the copy holds exactly the saved plan's rows.
            // Each parameter row gets only paramname and paramvalue, and each org row gets only
            // org.
            this.getModel().deleteEntryData(PARAM_ENTRY);
            params.stream().forEach(o -> {
                int rowIndex = this.getModel().createNewEntryRow(PARAM_ENTRY);
                this.getModel().setValue(PARAM_NAME, o.get(PARAM_NAME), rowIndex);
                this.getModel().setValue(PARAM_VALUE, o.get(PARAM_VALUE), rowIndex);
            });
            DynamicObjectCollection orgs = dynamicObject.getDynamicObjectCollection(ORG_ENTRY);
            this.getModel().deleteEntryData(ORG_ENTRY);
            orgs.stream().forEach(o -> {
                int rowIndex = this.getModel().createNewEntryRow(ORG_ENTRY);
                this.getModel().setValue(ORG, o.get(ORG), rowIndex);
            });
            // The key is removed so that later new data is not filled from the same plan again.
            this.getPageCache().remove(SAVECOPYID);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The paramname branch filters parameters to the current request's org id. Before the
        // picker opens, it also calls lockDrainData on a new TaxParamListPlugin with that one id.
        if (StringUtil.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), PARAM_NAME)) {
            Long userDefaultOrgID = RequestContext.get().getOrgId();
            TaxParamListPlugin plugin = new TaxParamListPlugin();
            List<Long> id = new ArrayList<>();
            id.add(userDefaultOrgID);
            plugin.lockDrainData(id);
            QFilter paramFilter = new QFilter("org.id", "=", userDefaultOrgID);
            beforeF7SelectEvent.getCustomQFilters().add(paramFilter);
            // The picker form receives hide=1 as a custom parameter.
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("hide", "1");
        } else if (StringUtil.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(), PARAM_VALUE)) {
            int curIndex = beforeF7SelectEvent.getRow();
            // The paramvalue picker needs the row's chosen parameter, because its avalibleval JSON
            // gives the allowed keys; without one the picker is cancelled with an error.
            DynamicObject param = (DynamicObject) this.getModel().getValue(PARAM_NAME, curIndex);
            if (null != param) {
                Map<String, String> avalible = JsonUtils.strToMap(param.getString("avalibleval"));
                QFilter paramFilter = new QFilter("key", "in", avalible.keySet());
                beforeF7SelectEvent.getCustomQFilters().add(paramFilter);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择参数名称", "TaxParamPlanPlugin_0",
                        "taxc-tctb-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Both save buttons run duplicate first and are cancelled when it finds a clash; savecopy
        // also marks the page cache so afterDoOperation knows to keep the saved id.
        String op = evt.getItemKey();
        if (StringUtil.equalsIgnoreCase(op, "bar_save")) {
            if (duplicate()) {
                evt.setCancel(true);
            }
        } else if (StringUtil.equalsIgnoreCase(op, "savecopy")) {
            if (duplicate()) {
                evt.setCancel(true);
            } else {
                this.getPageCache().put(SAVECOPY, "1");
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // The key and the multiple flag are read through the row's paramname basedata.
        int index = this.getModel().getEntryCurrentRowIndex(PARAM_ENTRY);
        String paramKey = this.getModel().getEntryRowEntity(PARAM_ENTRY, index).getString("paramname.paramkey");
        if (afterF7SelectEvent.getSource() instanceof MulBasedataEdit) {
            int selectNum = afterF7SelectEvent.getListSelectedRowCollection().size();
            // Only a paramvalue pick of two or more items is checked. A non-multiple parameter is
            // cleared, and for hjtzrznd or sjtzrznd the pairs jtzt_bn/jtzt_sn and bdzt_bn/bdzt_sn
            // cannot be picked together.
            if (StringUtil.equalsIgnoreCase(PARAM_VALUE, ((MulBasedataEdit) afterF7SelectEvent.getSource()).getKey()) && selectNum > 1) {
                String isMul = this.getModel().getEntryRowEntity(PARAM_ENTRY, index).getDynamicObject("paramname").getString("ismultiple");
                if (StringUtil.equalsIgnoreCase(isMul, "0")) {
                    this.getModel().setValue(PARAM_VALUE, null, index);
                    this.getView().showErrorNotification(ResManager.loadKDString("该参数不是多选参数", "TaxParamPlanPlugin_1",
                            "taxc-tctb-formplugin", new Object[0]));
                }
                if (StringUtil.equalsIgnoreCase(paramKey, "hjtzrznd") || StringUtil.equalsIgnoreCase(paramKey, "sjtzrznd")) {
                    List<ListSelectedRow> selectedRows = afterF7SelectEvent.getListSelectedRowCollection();
                    List<String> keys = new ArrayList<>();
                    for (ListSelectedRow selectedRow : selectedRows) {
                        keys.add(selectedRow.getNumber());
                    }
                    if ((keys.contains("jtzt_bn") && keys.contains("jtzt_sn")) || (keys.contains("bdzt_bn") && keys.contains("bdzt_sn"))) {
                        this.getModel().setValue(PARAM_VALUE, null, index);
                        this.getView().showErrorNotification(ResManager.loadKDString("不能同时选择同一账簿的本年选项与上年选项，请修改。", "TaxParamPlanPlugin_2",
                                "taxc-tctb-formplugin", new Object[0]));
                    }
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A new parameter makes the old value invalid, since its keys came from the previous
        // parameter's avalibleval; the row index is taken from the first change in the set.
        if (StringUtil.equalsIgnoreCase(e.getProperty().getName(), PARAM_NAME)) {
            int index = e.getChangeSet()[0].getRowIndex();
            this.getModel().setValue(PARAM_VALUE, null, index);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Any Save clears the savecopy mark; only a successful, flagged save stores the first
        // saved pk id and isSuccess=1.
        if (afterDoOperationEventArgs.getSource() instanceof Save) {
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            if (result.isSuccess() && StringUtil.equalsIgnoreCase(this.getPageCache().get(SAVECOPY), "1")) {
                List<Object> ids = result.getSuccessPkIds();
                this.getPageCache().put(SAVECOPYID, ids.get(0).toString());
                this.getPageCache().put("isSuccess", "1");
            }
            this.getPageCache().remove(SAVECOPY);
        }

    }

    /**
     * Returns true at the first org and parameter pair found in another plan, after showing an
     * error that names the org, group, parameter and plan name.
     */
    public Boolean duplicate() {
        DynamicObjectCollection orgEntrys = this.getModel().getEntryEntity(ORG_ENTRY);
        DynamicObjectCollection paramEntrys = this.getModel().getEntryEntity(PARAM_ENTRY);
        // Runs one query per org row and parameter row; for example, 3 orgs and 4 parameters give
        // up to 12 loadSingle calls. If either grid is empty, no query runs and the result is
        // false.
        for (DynamicObject orgEntry :
                orgEntrys) {
            Long orgid = orgEntry.getLong("org.id");
            for (DynamicObject paramEntry :
                    paramEntrys) {
                String paramKey = paramEntry.getString("paramname.paramkey");
                String groupid = paramEntry.getString("paramname.group.id");
                // A clash means a plan other than this one (id !=) that holds the same org id,
                // parameter key and parameter group id; the same key in another group does not
                // clash.
                QFilter f1 = new QFilter("orgentry.org.id", "=", orgid);
                QFilter f2 = new QFilter("paramentry.paramname.paramkey", "=", paramKey);
                QFilter f3 = new QFilter("id", "!=", getModel().getValue("id"));
                QFilter f4 = new QFilter("paramentry.paramname.group.id", "=", groupid);
                DynamicObject exist = BusinessDataServiceHelper.loadSingle(TCTB_TAXPARAM_PLAN, "name,paramentry.paramname", new QFilter[]{f1, f2, f3, f4});
                if (null != exist) {
                    StringBuilder buffer = new StringBuilder();
                    // The found plan's name fills both the fourth and fifth placeholders.
                    buffer.append(String.format(ResManager.loadKDString("%1$s组织的%2$s应用%3$s参数已在%4$s方案中设置,请在%5$s方案中修改。",
                            "TaxParamPlanPlugin_8", "taxc-tctb-formplugin", new Object[0]), orgEntry.getString("org.name"),
                            paramEntry.getString("paramname.group.name"), paramEntry.getString("paramname.paramname"), exist.getString("name"), exist.getString("name")));
                    String msg = buffer.toString();
                    this.getView().showErrorNotification(msg);
                    return true;
                }
            }
        }

        return false;

    }
}
