/*
 * Backs rule-template forms that can hold more than one data-source group, each told apart by a
 * name suffix. Operation keys, action ids and property names beginning with "setting",
 * "amountfield" or "table" give that suffix as the rest of the name. The suffix picks the grid and
 * fields, e.g. "setting1" leads to "entryentity1", "table1" and "conditionjson1", while the bare
 * names use an empty suffix. The flow runs from operation to modal filter page to closedCallBack,
 * and propertyChanged keeps each group's row fields consistent. beforeF7Select restricts
 * amount-field lookups to the chosen table's fields, and table lookups to the org and the data
 * sources allowed for the form's rule type.
 */
package kd.taxc.common.plugin;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.common.util.StringUtil;
import kd.taxc.enums.RuleCodeEnum;

/**
 * 穿透取数规则模板插件
 */
public class RuleTemplatePlugin extends  AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Base grid key; a suffix is appended to address the other groups.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String KEY_FILTERCONDITION = "filtercondition";
    private static final String KEY_CONDITIONJSON = "conditionjson";
    @Override
    public void initialize() {
        BasedataEdit amountfield = this.getControl("amountfield");
        amountfield.addBeforeF7SelectListener(this);
        BasedataEdit tablefield  = this.getControl("table");
        tablefield.addBeforeF7SelectListener(this);
        // The model's entity type name decides whether a second group exists.
        String currentPage= this.getModel().getDataEntityType().getName();
        //该页面有第二组数据源和金额字段
        if("tcvat_rule_deduct".equals(currentPage)) {
            // The second group uses suffix "1", so these lookups also reach beforeF7Select.
            BasedataEdit amountfield1 =this.getControl("amountfield1");
            amountfield1.addBeforeF7SelectListener(this);
            BasedataEdit tablefield1=this.getControl("table1");
            tablefield1.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("orgid");
        // Org and ruletype are seeded from the opener's custom params, with "private" as the
        // fallback ruletype.
        if (!ObjectUtils.isEmpty(orgid)) {
            getModel().setValue("org", orgid);
        }
        Object ruletype = customParams.get("ruletype");
        if (null == ruletype) {
            getModel().setValue("ruletype", "private");
        } else {
            getModel().setValue("ruletype", ruletype);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Any Donothing key starting with "setting" is handled, so every suffixed group shares
        // this path.
        if (args.getSource() instanceof Donothing && ((Donothing) args.getSource()).getOperateKey().startsWith("setting")) {
            String key = ((Donothing) args.getSource()).getOperateKey();
            // The suffix is the key without "setting"; e.g. "setting1" gives "1" and "setting"
            // gives "".
            String entitySuffix = key.replace("setting", "");
            EntryGrid entryentity = this.getControl(ENTRY_ENTITY+entitySuffix);
            // The focused row of the suffixed grid is the row being configured.
            int focusRow = entryentity.getEntryState().getFocusRow();
            DynamicObject tabletype = (DynamicObject)this.getModel().getValue("table"+entitySuffix, focusRow);
            // Without a data source the operation is cancelled and the tip is shown.
            if (tabletype == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "RuleTemplatePlugin_0", "taxc-tctb-common", new Object[0]));
                args.setCancel(true);
                return;
            }
            String ischild = tabletype.getString("ischild");
            String entityNumber = tabletype.getString("name");
            //是表头字段
            if ("false".equals(ischild) && StringUtil.isNotBlank(tabletype.getString("subname"))) {
                // A header-level table with a non-blank subname opens the filter page on subname.
                entityNumber = tabletype.getString("subname");
            }

            // The action id keeps the suffix so closedCallBack can write back into the same group.
            openSettingPage(focusRow, tabletype.getLong("id"), entityNumber, ENTRY_ENTITY+entitySuffix, KEY_CONDITIONJSON+entitySuffix, "setting"+entitySuffix,entitySuffix);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (evt.getActionId().startsWith("setting")) {
            String key = evt.getActionId();
            // The suffix is recovered from the action id the same way it was built in
            // beforeDoOperation.
            String entitySuffix = key.replace("setting", "");
            Map<String, Object> filterData = (Map<String, Object>)evt.getReturnData();
            if(filterData != null) {
                // The result goes to the current row of the suffixed grid at close time.
                int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY+entitySuffix);
                getModel().setValue(KEY_FILTERCONDITION+entitySuffix, filterData.get("filterdescription"), currentRowIndex);
                getModel().setValue(KEY_CONDITIONJSON+entitySuffix, filterData.get("filtervalue"), currentRowIndex);
            }
        }
    }
    /**
     *
     * @param rowIndex 当前行
     * @param entityNumber 实体编码
     * @param actionId actionId
     */
    protected void openSettingPage(int rowIndex,long entityId, String entityNumber, String entityfield, String conditionjson, String actionId,String entitySuffix){
        // entityfield and conditionjson arrive already suffixed; the description field name is
        // suffixed here.
        DynamicObject selectedRow = getModel().getEntryRowEntity(entityfield, rowIndex);
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tctb_filtercondition");
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCustomParam("entityId", entityId);
        formshowParameter.setCustomParam("entityNumber", entityNumber);
        formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionjson));
        formshowParameter.setCustomParam("description", selectedRow.get(KEY_FILTERCONDITION+entitySuffix));
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        // ruletype and org are forwarded only when present.
        Object ruleType = getView().getFormShowParameter().getCustomParams().get("ruletype");
        if (null != ruleType) {
            formshowParameter.setCustomParam("ruletype", ruleType);
        }
        if (org != null) {
            formshowParameter.setCustomParam("orgid", org.getString("id"));
        }
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formshowParameter);
    }

    /**
     * 穿透规则列表过滤
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Amount-field lookups, with the suffix taken from the property name.
        if (evt.getProperty().getName().startsWith("amountfield")) {
            String key = evt.getProperty().getName();
            String suffix = key.replace("amountfield", "");
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY+suffix);
            DynamicObject tabletype = (DynamicObject)this.getModel().getValue(("table"+suffix), rowIndex);
            // Without a data source on the row the lookup is cancelled.
            if (tabletype == null) {

                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "RuleTemplatePlugin_0", "taxc-tctb-common", new Object[0]));
                evt.setCancel(true);
                return;

            }
            // The list shows only fields whose tableid matches the selected table's id.
            QFilter id = new QFilter("tableid", "=", tabletype.get("id"));
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(id);
            // The hosting view's form id decides the extra narrowing below.
            String entityName = ((BasedataEdit)evt.getSource()).getView().getFormShowParameter().getFormId();
            if ("tcvat_rule_deduction".equals(entityName) && "tdm_balance_new".equals(tabletype.get("name"))){
                // On this form with table tdm_balance_new, the list is narrowed to the two
                // fieldnames, replacing the plain table filter.
                QFilter fieldFilter = new QFilter("fieldname","=","debitlocalcurrency").or(new QFilter("fieldname","=","creditlocalcurrency"));
                formShowParameter.getListFilterParameter().setFilter(id.and(fieldFilter));
            }
            if ("tcvat_rule_income".equals(entityName)){
                DynamicObject taxation = (DynamicObject)getModel().getValue("taxation");
                // The income form narrows the same way, but only when taxation's number is "MS".
                if (null != taxation && taxation.getString("number").equals("MS") && "tdm_balance_new".equals(tabletype.get("name"))){
                    QFilter fieldFilter = new QFilter("fieldname","=","debitlocalcurrency").or(new QFilter("fieldname","=","creditlocalcurrency"));
                    formShowParameter.getListFilterParameter().setFilter(id.and(fieldFilter));
                }
            }
        } else if (evt.getProperty().getName().startsWith("table")) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            if(org != null){
                formShowParameter.setUseOrgId(org.getLong("id"));
            }
            String formId= this.getView().getFormShowParameter().getFormId();
            // RuleCodeEnum maps the form id to a rule type; a blank result leaves the list
            // unrestricted by rule.
            String ruleType = RuleCodeEnum.getRuleType(formId);
            if (StringUtil.isNotBlank(ruleType)) {
                QFilter filter = new QFilter("basedataid.billno", "=", ruleType);
                // The list is limited to ids of tctb_datasource_pkrules records whose
                // basedataid.billno equals that rule type.
                DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[]{filter});
                formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
            }
        }
        
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	String eventName =  e.getProperty().getName();
        // A changed data source clears its group's amount field, filter and absolute flag on the
        // current row.
        if (eventName.startsWith("table")) {
            String suffix=eventName.replace("table","");
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY+suffix);
            getModel().setValue("amountfield"+suffix, null, rowIndex);
            getModel().setValue(KEY_FILTERCONDITION+suffix, null, rowIndex);
            getModel().setValue(KEY_CONDITIONJSON+suffix, null, rowIndex);
            getModel().setValue("absolute"+suffix, Boolean.FALSE, rowIndex);
        } else if (eventName.startsWith("amountfield")) {
            String suffix=eventName.replace("amountfield","");
            DynamicObject changeAmount = (DynamicObject)e.getChangeSet()[0].getNewValue();
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY+suffix);
            // A cleared amount field leaves absolute as it is.
            if(changeAmount == null){
                return;
            }
            String amountValue = changeAmount.getString("fieldname");
            String table = changeAmount.getString("fieldsubname");
            BiPredicate<String, String> tdmBalance = predicate("tdm_balance_new", Lists.newArrayList("closinglocalcurrency", "openinglocalcurrency")); // 期初余额(本位币)和期末余额(本位币)
            BiPredicate<String, String> glBalance = predicate("gl_balance", Lists.newArrayList("beginlocal", "endlocal")); // 期初本位币金额 期末本位币金额
            // absolute is set for the four balance table/column pairs, e.g. tdm_balance_new with
            // openinglocalcurrency; otherwise it is cleared.
            if(tdmBalance.test(table, amountValue) || glBalance.test(table, amountValue)) {
                getModel().setValue("absolute"+suffix, Boolean.TRUE, rowIndex);
            } else {
                getModel().setValue("absolute"+suffix, Boolean.FALSE, rowIndex);
            }
        }
    }

    /**
     * 判断是否为指定表的指定金额取数字段
     * @param table
     * @param columns
     * @return
     */
    public static BiPredicate<String, String> predicate(String table, List<String> columns){
        // The predicate is true only for an exact table name match and a listed column.
        BiPredicate<String, String> predicate = (tableName, columnName)->
                table.equals(tableName)
                        && columns.contains(columnName);
        return predicate;
    }
}
