// Stand-in for the Kingdee Cosmic platform class kd.bos.mvc.list.ListView (written from this project's calls).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ControlFilters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.MetadataFiles;
import kd.bos.stub.OperationHost;
import kd.bos.stub.data.Conv;

/**
 * The view of a list form (opened by a ListShowParameter). The entity listed is the parameter's bill form id (else
 * the form file's "entity"). Plug-ins: the form file's "plugins" when the form id has its own file (not bos_list /
 * bos_listf7), else the bill's file's "listPlugins". Filter columns of the filter container: "listFilters" (field
 * names) in the same file; a column of a combo field offers its items. The list control is "billlistap", the filter
 * container "filtercontainerap".
 * <p>
 * Opening: preOpenForm, initialize, registerListener, filterContainerInit (column default values become the
 * container's values), initTreeToolbar and refreshNode (tree lists), beforeCreateListColumns, beforeBindData,
 * afterBindData, then the list is read (setFilter to the plug-ins: the container's values as filters, the main org
 * filter from the first "org..." column). A column's one value gives "field = value", several "field in values" (a
 * multi-choice combo's values: "= ,a,b,"); a base data column ("taxsystem.name") offers ids and filters "taxsystem.id".
 * <p>
 * A person's actions (besides those of {@link BaseView}): {@link #selectRows(Object...)},
 * {@link #searchList(Map)} (fills the filter container and searches), {@link #filterF7(String, String, String)},
 * {@link #clickHyperlink(String, Object)}, {@link #exportList()}, {@link #pick(Object...)} (an F7 list: returns
 * the chosen rows to the opener and closes). Operations run on the selected rows; refresh re-reads the list, and
 * "exportlist" exports as exportList() does. The rows of the parameter's getSelectedRows() are selected on opening,
 * before the data is bound.
 */
public class ListView extends BaseView {
    private BillList billList;
    private FilterContainer filterContainer;
    private final ControlFilters controlFilters = new ControlFilters();
    private final TreeListModel treeListModel = new TreeListModel();
    private JSONObject billMeta;

    @Override
    protected void init(FormShowParameter p, JSONObject meta, BaseView parent) {
        ListShowParameter lp = (ListShowParameter) p;
        JSONObject own = isGenericList(p.getFormId()) ? null : meta;
        String entity = lp.getBillFormId();
        if (entity == null && own != null) {
            entity = own.getString("entity");
        }
        // The entity's settings are read from this project's metadata files, whereas the platform
        // reads its stored form metadata.
        billMeta = entity == null ? null : MetadataFiles.read(entity);
        JSONObject m = new JSONObject();
        if (own != null) {
            m.putAll(own);
        } else if (billMeta != null) {
            if (billMeta.get("listPlugins") != null) {
                m.put("plugins", billMeta.get("listPlugins"));
            }
            if (billMeta.get("listFilters") != null) {
                m.put("listFilters", billMeta.get("listFilters"));
            }
            if (billMeta.get("listControls") != null) {
                m.put("controls", billMeta.get("listControls"));
            }
        }
        m.put("formType", "list");
        m.put("entity", entity);
        super.init(p, m, parent);
        billList = new BillList();
        billList.setEntityId(entity);
        register("billlistap", billList);
        filterContainer = new FilterContainer();
        filterContainer.setEntityId(entity);
        filterContainer.setBillFormId(entity);
        register("filtercontainerap", filterContainer);
        JSONArray filters = meta(m, "listFilters");
        if (filters != null && entity != null) {
            for (Object f : filters) {
                String name = String.valueOf(f);
                IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(entity).findProperty(name.split("\\.")[0]);
                CommonFilterColumn c = new CommonFilterColumn(name, prop == null ? name : name);
                if (prop instanceof ComboProp) {
                    for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                        c.getComboItems().add(new ComboItem(item.getName(), item.getValue()));
                    }
                }
                filterContainer.getCommonFilterColumns().add(c);
            }
        }
    }

    private static JSONArray meta(JSONObject m, String key) {
        return m.getJSONArray(key);
    }

    private static boolean isGenericList(String formId) {
        return formId == null || "bos_list".equals(formId) || "bos_listf7".equals(formId) || "bos_templatetreelist".equals(formId);
    }

    @Override
    protected void openLifecycle() {
        EventObject e = startPlugins();
        if (e == null) {
            return;
        }
        FilterContainerInitEvent initEvent = new FilterContainerInitEvent(filterContainer, filterContainer.getCommonFilterColumns(),
                filterContainer.getSchemeFilterColumns());
        FilterContainerInitArgs initArgs = new FilterContainerInitArgs(initEvent);
        for (IFormPlugin plugin : getPlugIns()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerInit(initArgs);
            }
        }
        filterContainer.fireInit();
        for (FilterColumn c : filterContainer.getCommonFilterColumns()) {
            if (c.getDefaultValue() != null) {
                List<Object> v = new ArrayList<>();
                v.add(String.valueOf(c.getDefaultValue()));
                controlFilters.setFilter(c.getFieldName(), v);
            }
        }
        for (IFormPlugin plugin : getPlugIns()) {
            if (plugin instanceof TemplateTreePlugin) {
                ((TemplateTreePlugin) plugin).initTreeToolbar(e);
                ((TemplateTreePlugin) plugin).refreshNode(new RefreshNodeEvent(treeListModel, null));
            }
        }
        model.createNewData();
        billList.getListColumns();
        List<Object> handedIn = ((ListShowParameter) parameter).getSelectedRows();
        if (handedIn != null && !handedIn.isEmpty()) {
            billList.selectRows(handedIn.toArray());
        }
        bindData();
        billList.refresh();
    }

    public BillList getBillList() {
        return billList;
    }

    public FilterContainer getFilterContainer() {
        return filterContainer;
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public TreeListModel getTreeListModel() {
        return treeListModel;
    }

    /** Called by the list before its set-filter listeners: adds the container's values as filters; returns the main org filter. */
    public QFilter prepareSetFilter(SetFilterEvent evt) {
        QFilter mainOrg = null;
        String mainOrgField = null;
        for (FilterColumn c : filterContainer.getCommonFilterColumns()) {
            if (c.getFieldName() != null && c.getFieldName().startsWith("org")) {
                mainOrgField = c.getFieldName();
                break;
            }
        }
        for (Map.Entry<String, List<Object>> en : controlFilters.getFilters().entrySet()) {
            // a base data column (e.g. "taxsystem.name") offers the base data's ids: it filters on "<field>.id"
            String[] path = en.getKey().split("\\.");
            IDataEntityProperty prop = getEntityId() == null ? null : EntityMetadataCache.getDataEntityType(getEntityId()).findProperty(path[0]);
            String field = path.length == 2 && prop instanceof BasedataProp ? path[0] + ".id" : en.getKey();
            ArrayList<Object> values = new ArrayList<>();
            for (Object v : en.getValue()) {
                values.add(field.endsWith("id") ? Conv.idValue(v) : v);
            }
            if (values.isEmpty()) {
                continue;
            }
            // one value (a multi-choice combo's values as its text ",a,b,") gives "=" that value; the main org filter stays "in"
            boolean mainOrgColumn = en.getKey().equals(mainOrgField);
            if (!mainOrgColumn && prop instanceof MulComboProp && values.size() > 1) {
                values = new ArrayList<>(List.of("," + values.stream().map(String::valueOf).collect(Collectors.joining(",")) + ","));
            }
            QFilter q = !mainOrgColumn && values.size() == 1 ? new QFilter(field, "=", values.get(0)) : new QFilter(field, "in", values);
            if (mainOrgColumn) {
                mainOrg = q;
            } else {
                evt.getQFilters().add(q);
            }
        }
        ListShowParameter lp = (ListShowParameter) parameter;
        evt.getQFilters().addAll(lp.getListFilterParameter().getQFilters());
        lastPrepared = new SetFilterEvent(evt.getSource(), evt.getQFilters(), mainOrg);
        return mainOrg;
    }

    private SetFilterEvent lastPrepared;

    /** Called by the list: setFilter to the list plug-ins. */
    public void fireSetFilter(SetFilterEvent evt) {
        for (IFormPlugin plugin : getPlugIns()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(evt);
            }
        }
    }

    /** The main org filter of the last read (from the filter container), or null. */
    public QFilter getMainOrgQFilter() {
        return lastPrepared == null ? null : lastPrepared.getMainOrgQFilter();
    }

    public void fireBeforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        for (IFormPlugin plugin : getPlugIns()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).beforeCreateListColumns(args);
            }
        }
    }

    @Override
    protected ListSelectedRowCollection selectedRowsForOperation() {
        return billList.getSelectedRows();
    }

    @Override
    protected boolean isEntityOperation(String opKey) {
        if (opKey == null) {
            return false;
        }
        return ENTITY_OPS.contains(opKey) || (billMeta != null && billMeta.getJSONObject("operations") != null
                && billMeta.getJSONObject("operations").containsKey(opKey));
    }

    @Override
    protected OperationResult runOperation(String opKey, OperateOption option) {
        if ("refresh".equals(opKey)) {
            billList.refresh();
            return success();
        }
        if ("exportlist".equals(opKey)) {
            exportList();
            return success();
        }
        if (!isEntityOperation(opKey)) {
            return success();
        }
        Object[] pks = billList.getSelectedRows().getPrimaryKeyValues();
        OperationResult r = OperationHost.executeByPks(opKey, getEntityId(), pks, option);
        billList.refresh();
        return r;
    }

    // ------------------------------------------------------------------ a person's actions

    public void selectRows(Object... pks) {
        billList.selectRows(pks);
    }

    public DynamicObject[] getListRows() {
        return billList.getListRows();
    }

    public void clickHyperlink(String fieldName, Object pk) {
        billList.clickHyperlink(fieldName, pk);
    }

    /**
     * Fills the filter container (field name -> value or list of values, compare "equal"/"in") and searches: the
     * container's listeners and the plug-ins' filterContainerSearchClick get the event, then the list is read.
     */
    public void searchList(Map<String, Object> fieldValues) {
        List<Map<String, List<Object>>> rows = new ArrayList<>();
        for (Map.Entry<String, Object> en : fieldValues.entrySet()) {
            Map<String, List<Object>> row = new LinkedHashMap<>();
            List<Object> names = new ArrayList<>();
            names.add(en.getKey());
            List<Object> values = new ArrayList<>();
            if (en.getValue() instanceof List) {
                for (Object v : (List<?>) en.getValue()) {
                    values.add(String.valueOf(v));
                }
            } else if (en.getValue() != null) {
                values.add(String.valueOf(en.getValue()));
            }
            List<Object> cmp = new ArrayList<>();
            cmp.add(values.size() > 1 ? "17" : "67");
            row.put("FieldName", names);
            row.put("Compare", cmp);
            row.put("Value", values);
            rows.add(row);
            controlFilters.setFilter(en.getKey(), values);
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        filterValues.put("customfilter", rows);
        SearchClickEvent evt = filterContainer.search(filterValues);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(evt);
        for (IFormPlugin plugin : getPlugIns()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerSearchClick(args);
            }
        }
        billList.refresh();
    }

    /** Opens the F7 of a filter container field: the plug-ins' filterContainerBeforeF7Select get the event. */
    public BeforeFilterF7SelectEvent filterF7(String fieldName, String refEntityId, String refPropKey) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(filterContainer, fieldName, refEntityId, refPropKey, -1);
        for (IFormPlugin plugin : getPlugIns()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).filterContainerBeforeF7Select(evt);
                if (evt.isCancel()) {
                    break;
                }
            }
        }
        return evt;
    }

    private DynamicObject[] exported;

    /** The records of the last export (exportList or the operation "exportlist"), or null. */
    public DynamicObject[] getExported() {
        return exported;
    }

    /** Exports the selected rows (all rows shown when none is selected): afterQueryOfExport gets the full records. */
    public DynamicObject[] exportList() {
        Object[] pks = billList.getSelectedRows().getPrimaryKeyValues();
        List<DynamicObject> rows = new ArrayList<>();
        if (pks.length == 0) {
            for (DynamicObject r : billList.getListRows()) {
                rows.add(BusinessDataServiceHelper.loadSingle(r.getPkValue(), getEntityId()));
            }
        } else {
            for (Object pk : pks) {
                rows.add(BusinessDataServiceHelper.loadSingle(pk, getEntityId()));
            }
        }
        rows.removeIf(r -> r == null);
        DynamicObject[] arr = rows.toArray(new DynamicObject[0]);
        AfterQueryOfExportEvent evt = new AfterQueryOfExportEvent(this, arr);
        for (IFormPlugin plugin : getPlugIns()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).afterQueryOfExport(evt);
            }
        }
        exported = arr;
        return arr;
    }

    /** In an F7 list: picks rows by primary key, returns them to the opener and closes. */
    public void pick(Object... pks) {
        billList.selectRows(pks);
        returnDataToParent(billList.getSelectedRows());
        close();
    }
}
