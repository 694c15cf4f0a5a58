/*
 * Fills an entry grid with one row per parameter record whose id arrives in the form's "ids"
 * custom parameter, then guards the paramvalue picker on each row. afterBindData copies each
 * queried record's name, group, key, allowed values and multiple flag into a row and sets the org
 * from the first record. beforeF7Select and afterF7Select read that row's avalibleval, ismultiple
 * and paramkey columns to limit and check the selection, so they rely on afterBindData having
 * filled those columns.
 */
package kd.taxc.tctb.formplugin.param;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.formula.utils.JsonUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.tctb.business.param.ParamBusiness;

public class ParamApplyPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener {

    private static final String ENTRY_ENTITY = "entryentity";
    private static final String PARAMNAME = "paramname";
    private static final String APP = "app";
    private static final String PARAMKEY = "paramkey";
    private static final String PARAMVALUE = "paramvalue";
    private static final String AVALIBLEVAL = "avalibleval";
    private static final String ISMULTIPLE = "ismultiple";


    /**
     * Both F7 listeners go on the paramvalue control only, so beforeF7Select and afterF7Select
     * here handle that field alone.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit paramValEdit = this.getControl(PARAMVALUE);
        paramValEdit.addBeforeF7SelectListener(this);
        paramValEdit.addAfterF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The height limit is lifted before the early return, so it applies even when no ids were
        // passed.
        updateHeightLimit();
        JSONArray ids = (JSONArray) this.getView().getFormShowParameter().getCustomParam("ids");
        // With no ids the grid stays as bound and the data-changed flag is not reset.
        if (EmptyCheckUtils.isEmpty(ids)) {
            return;
        }
        List<Long> fids = ids.toJavaList(Long.class);
        DynamicObject[] params = ParamBusiness.queryParamById(fids, "org.id,paramname,paramkey,group.id,avalibleval,ismultiple");
        if (EmptyCheckUtils.isNotEmpty(params)) {
            // The header org comes from the first record alone; the orgs on the other records are
            // not checked.
            Long orgid = params[0].getLong("org.id");
            this.getModel().setValue("org", orgid);
            // Rows are created in one batch, then the loop writes record i into row index i; for
            // example, two records fill rows 0 and 1.
            this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, (params.length));
            for (int index = 0; index < params.length; index++) {
                DynamicObject param = params[index];
                this.getModel().setValue(PARAMNAME, param.get(PARAMNAME), index);
                this.getModel().setValue(APP, param.get("group"), index);
                this.getModel().setValue(PARAMKEY, param.get(PARAMKEY), index);
                this.getModel().setValue(AVALIBLEVAL, param.get(AVALIBLEVAL), index);
                this.getModel().setValue(ISMULTIPLE, param.get(ISMULTIPLE), index);
            }
        }
        // Resets the changed flag so the rows written above do not count as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * Limits the picker to the keys of the row's avalibleval map; for example, a value parsed to
     * {a:A, b:B} gives the filter key in (a, b). A row whose ismultiple is "0" gets a
     * single-select list.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        int curIndex = beforeF7SelectEvent.getRow();
        Map<String, String> avalible = JsonUtils.strToMap(this.getModel().getValue(AVALIBLEVAL, curIndex).toString());
        QFilter paramFilter = new QFilter("key", "in", avalible.keySet());
        beforeF7SelectEvent.getCustomQFilters().add(paramFilter);
        if (StringUtil.equalsIgnoreCase(this.getModel().getValue(ISMULTIPLE, curIndex).toString(), "0")) {
            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).setMultiSelect(false);
        }

    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // The row comes from the entry's current row index rather than from the event.
        int index = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        String paramKey = this.getModel().getEntryRowEntity(ENTRY_ENTITY, index).getString(PARAMKEY);
        if (afterF7SelectEvent.getSource() instanceof MulBasedataEdit) {
            int selectNum = afterF7SelectEvent.getListSelectedRowCollection().size();
            // Checks run only for a multi-value paramvalue pick with at least two rows chosen; a
            // single pick is never touched.
            if (StringUtil.equalsIgnoreCase(PARAMVALUE, ((MulBasedataEdit) afterF7SelectEvent.getSource()).getKey()) && selectNum > 1) {
                String isMul = this.getModel().getEntryRowEntity(ENTRY_ENTITY, index).getString(ISMULTIPLE);
                if (StringUtil.equalsIgnoreCase(isMul, "0")) {
                    this.getModel().setValue("paramvalue", null, index);
                    this.getView().showErrorNotification(ResManager.loadKDString("该参数不是多选参数", "ParamApplyPlugin_0",
                            "taxc-tctb-formplugin", new Object[0]));
                }
                // For the keys hjtzrznd and sjtzrznd, choosing both jtzt_bn and jtzt_sn, or both
                // bdzt_bn and bdzt_sn, clears the value. For example, numbers [jtzt_bn, bdzt_sn]
                // pass, while [bdzt_bn, bdzt_sn] are rejected.
                if (StringUtil.equalsIgnoreCase(paramKey, "hjtzrznd") || StringUtil.equalsIgnoreCase(paramKey, "sjtzrznd")) {
                    List<ListSelectedRow> selectedRows = afterF7SelectEvent.getListSelectedRowCollection();
                    List<String> keys = new ArrayList<>();
                    for (ListSelectedRow selectedRow : selectedRows) {
                        keys.add(selectedRow.getNumber());
                    }
                    if ((keys.contains("jtzt_bn") && keys.contains("jtzt_sn")) || (keys.contains("bdzt_bn") && keys.contains("bdzt_sn"))) {
                        this.getModel().setValue("paramvalue", null, index);
                        this.getView().showErrorNotification(ResManager.loadKDString("不能同时选择同一账簿的本年选项与上年选项，请修改。", "ParamApplyPlugin_1",
                                "taxc-tctb-formplugin", new Object[0]));
                    }
                }
            }
        }
    }


    /**
     * Sends heightLimit=false as control metadata for the entry grid.
     */
    protected void updateHeightLimit() {
        HashMap map = new HashMap();
        map.put("heightLimit", false);
        this.getView().updateControlMetadata(ENTRY_ENTITY, map);
    }
}
