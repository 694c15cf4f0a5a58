/*
 * Backs a rule-template form whose entry grid rows each pick a data source ("table"), an amount
 * field, a filter condition and an advanced configuration. initialize routes the F7 lookups of
 * both fields through beforeF7Select, which hands the filtering to RuleTemplateService. The
 * toolbar operations "setting" and "setadvancedconf" read the focused row and open a modal page,
 * directly or through the service. closedCallBack then writes the returned values into the entry's
 * current row, chosen by action id. propertyChanged keeps each row consistent: a new data source
 * clears the fields that depend on it, an amount field sets the "absolute" flag and
 * advanced-config defaults, and a data type change may reset vatrate.
 */
package kd.taxc.common.plugin;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import kd.bos.dataentity.entity.DynamicObject;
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
import kd.taxc.common.dto.AdvanceConfDefaultDto;
import kd.taxc.common.dto.AdvanceConfDto;
import kd.taxc.common.service.RuleTemplateService;
import kd.taxc.common.util.StringUtil;

/**
 * 穿透取数规则模板插件
 */
public class RuleTemplateNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Entry key, used both to fetch the grid control and to resolve the entry's current row index.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Row field for the readable filter text; it is sent to the filter page as "description" and
     * refreshed from "filterdescription".
     */
    private static final String KEY_FILTERCONDITION = "filtercondition";
    /**
     * Row field for the filter JSON; it is sent as "filterJson" and refreshed from "filtervalue".
     */
    private static final String KEY_CONDITIONJSON = "conditionjson";

    /**
     * Controls disabled when the form is opened from the query parent form, so the rule cannot be
     * edited there.
     */
    private static final String[] DISABLEBUTTON = {"name", "item", "entryentity", "itemchoicename", "fs_baseinfo"};
    /**
     * Toolbar items hidden in the same case.
     */
    private static final String[] INVISABLEBUTTON = {"bar_disable", "bar_save"};

    @Override
    public void initialize() {
        BasedataEdit amountfield = this.getControl("amountfield");
        // Registering this plugin as listener sends the lookup to beforeF7Select.
        amountfield.addBeforeF7SelectListener(this);
        String parentform = this.getView().getFormShowParameter().getParentFormId();
        if (null != parentform && "tccit_yj_rule_query".equals(parentform)) {
            this.getView().setEnable(false, DISABLEBUTTON);
            this.getView().setVisible(false, INVISABLEBUTTON);
        }
        BasedataEdit tablefield  = this.getControl("table");
        tablefield.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object orgid = customParams.get("orgid");
        // Org is only set when the opener passed a non-empty value; otherwise the model's value is
        // left as it is.
        if (!ObjectUtils.isEmpty(orgid)) {
            getModel().setValue("org", orgid);
        }
        Object ruletype = customParams.get("ruletype");
        // A missing ruletype defaults to "private"; any supplied value is copied unchanged.
        if (null == ruletype) {
            getModel().setValue("ruletype", "private");
        } else {
            getModel().setValue("ruletype", ruletype);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only Donothing operations with the two keys below are handled; every other operation
        // passes through untouched.
        if (args.getSource() instanceof Donothing) {
            String key = ((Donothing) args.getSource()).getOperateKey();
            if ("setting".equals(key) || "setadvancedconf".equals(key)) {
                EntryGrid entryentity = this.getControl(ENTRY_ENTITY);
                // The focused grid row decides whose data source and settings are used.
                int focusRow = entryentity.getEntryState().getFocusRow();
                DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table", focusRow);
                // Both operations need a data source on the row; cancelling stops the operation
                // after the tip is shown.
                if (tabletype == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "RuleTemplateNewPlugin_0", "taxc-tctb-common", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                Long tableEntityId = tabletype.getLong("id");
                if ("setting".equals(key)) {
                    String ischild = tabletype.getString("ischild");
                    String entityNumber = tabletype.getString("name");
                    //是表头字段
                    if ("false".equals(ischild) && StringUtil.isNotBlank(tabletype.getString("subname"))) {
                        // When ischild is exactly "false" and subname is not blank, the filter
                        // page works on subname instead of name; e.g. name A with subname B opens
                        // on B.
                        entityNumber = tabletype.getString("subname");
                    }
                    // Passing "setting" as the action id lets closedCallBack route the returned
                    // filter to the condition fields.
                    openSettingPage(focusRow, tabletype.getLong("id"), entityNumber, ENTRY_ENTITY, KEY_CONDITIONJSON, "setting");
                }
                if ("setadvancedconf".equals(key)) {
                    DynamicObject amountfield = (DynamicObject) this.getModel().getValue("amountfield", focusRow);
                    String advancedconfjson = (String) this.getModel().getValue("advancedconfjson", focusRow);
                    String datatype = (String) this.getModel().getValue("datatype", focusRow);
                    // vatrate stays zero unless datatype is one of the two codes, in which case
                    // the row's own rate is passed on.
                    BigDecimal vatrate = BigDecimal.ZERO;
                    if (datatype.equals("jsflqs") || datatype.equals("cysldsqs")) {
                        vatrate = (BigDecimal) this.getModel().getValue("vatrate", focusRow);
                    }
                    AdvanceConfDto advanceConfDto = new AdvanceConfDto(advancedconfjson, datatype, vatrate);
                    // closedCallBack expects the result of this page under the action id
                    // "setadvancedconf".
                    RuleTemplateService.operationConfigClick(advanceConfDto, args, entryentity, amountfield, tableEntityId, this.getView(),
                            focusRow, ENTRY_ENTITY, this);
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if ("setting".equals(evt.getActionId())) {
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            if (filterData != null) {
                // The row is resolved when the page closes, not taken from the focus row used to
                // open it, so the current row must still be the same one.
                int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                getModel().setValue(KEY_FILTERCONDITION, filterData.get("filterdescription"), currentRowIndex);
                getModel().setValue(KEY_CONDITIONJSON, filterData.get("filtervalue"), currentRowIndex);
            }
        }
        if ("setadvancedconf".equals(evt.getActionId())) {
            Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
            if (filterData != null) {
                int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                getModel().setValue("advancedconf", filterData.get("advancedconf"), currentRowIndex);
                getModel().setValue("advancedconfjson", filterData.get("advancedconfjson"), currentRowIndex);
                // vatrate is copied back only for the same two data types that sent it in
                // beforeDoOperation.
                if (getModel().getValue("datatype", currentRowIndex).equals("jsflqs") || getModel().getValue("datatype", currentRowIndex).equals("cysldsqs")) {
                    getModel().setValue("vatrate", filterData.get("vatrate"), currentRowIndex);
                }
            }
        }
    }

    /**
     * 打开筛选条件页面
     *
     * @param rowIndex        当前行
     * @param entityId        实体id
     * @param entityNumber    实体编码
     * @param entityfield     分录字段标识
     * @param conditionjson   条件字段标识
     * @param actionId        action标识
     */
    protected void openSettingPage(int rowIndex, long entityId, String entityNumber, String entityfield, String conditionjson, String actionId) {
        // Reading the row gives the existing filter JSON and text so the page opens pre-filled.
        DynamicObject selectedRow = getModel().getEntryRowEntity(entityfield, rowIndex);
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tctb_filtercondition");
        // The callback carries actionId back to closedCallBack, which dispatches on it.
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);
        formshowParameter.setCustomParam("entityId", entityId);
        formshowParameter.setCustomParam("entityNumber", entityNumber);
        formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionjson));
        formshowParameter.setCustomParam("description", selectedRow.get(RuleTemplateNewPlugin.KEY_FILTERCONDITION));
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // ruletype is taken from this form's own custom params, not from the model's ruletype
        // field.
        Object ruleType = getView().getFormShowParameter().getCustomParams().get("ruletype");
        if (null != ruleType) {
            formshowParameter.setCustomParam("ruletype", ruleType);
        }
        if (org != null) {
            // Org id is forwarded as a string.
            formshowParameter.setCustomParam("orgid", org.getString("id"));
        }
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formshowParameter);
    }

    /**
     * 穿透规则列表过滤
     *
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Both the table and the amountfield lookups arrive here and are filtered by the service.
        RuleTemplateService.setRuleConfig(evt, this.getModel(), this.getView());
    }

    /**
     * 数据源、金额字段、数据类型变更时联动更新分录字段
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        // A new data source makes the amount field, filter and absolute flag meaningless, so they
        // are reset on the current row.
        if (e.getProperty().getName().equals("table")) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            getModel().setValue("amountfield", null, rowIndex);
            getModel().setValue(RuleTemplateNewPlugin.KEY_FILTERCONDITION, null, rowIndex);
            getModel().setValue(RuleTemplateNewPlugin.KEY_CONDITIONJSON, null, rowIndex);
            getModel().setValue("absolute", Boolean.FALSE, rowIndex);
        } else if ("amountfield".equals(eventName)) {
            // Only the first entry of the change set is read.
            DynamicObject changeAmount = (DynamicObject) e.getChangeSet()[0].getNewValue();
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            // Clearing the amount field leaves absolute and the advanced configuration unchanged.
            if (changeAmount == null) {
                return;
            }
            String amountValue = changeAmount.getString("fieldname");
            // fieldsubname serves as the table name when matching against the balance tables.
            String table = changeAmount.getString("fieldsubname");
            BiPredicate<String, String> tdmBalance = predicate("tdm_balance_new", Lists.newArrayList("closinglocalcurrency", 
            		 "openinglocalcurrency")); // 期初余额(本位币)和期末余额(本位币)

            BiPredicate<String, String> glBalance = predicate("gl_balance", Lists.newArrayList("beginlocal", "endlocal")); // 期初本位币金额 期末本位币金额
            // absolute is true only for the four listed table/column pairs; e.g. gl_balance with
            // endlocal gives true, gl_balance with closinglocalcurrency gives false.
            if (tdmBalance.test(table, amountValue) || glBalance.test(table, amountValue)) {
                getModel().setValue("absolute", Boolean.TRUE, rowIndex);
            } else {
                getModel().setValue("absolute", Boolean.FALSE, rowIndex);
            }

            // 设置高级配置默认值
            DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table", rowIndex);
            DynamicObject amountfield = (DynamicObject) this.getModel().getValue("amountfield", rowIndex);
            new AdvanceConfDefaultDto(getModel(), rowIndex, tabletype, amountfield, "advancedconf", "advancedconfjson");
            // The service fills default advancedconf and advancedconfjson for the row from its
            // table and amount field.
            RuleTemplateService.setAdvanceConfDefaultValue(getModel(), rowIndex, tabletype, amountfield, "advancedconf", "advancedconfjson");
        } else if (eventName.equals("datatype")) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            BigDecimal vatrate = BigDecimal.ZERO;
            String datatype = (String) e.getChangeSet()[0].getNewValue();
            // Any other data type forces vatrate to zero; for the two codes the entered rate is
            // kept.
            if (!datatype.equals("jsflqs") && !datatype.equals("cysldsqs")) {
                this.getModel().setValue("vatrate", vatrate, rowIndex);
            }
        }
    }

    /**
     * 判断是否为指定表的指定金额取数字段
     *
     * @param table
     * @param columns
     * @return
     */
    public static BiPredicate<String, String> predicate(String table, List<String> columns) {
        // The returned predicate is true when the table name equals exactly and the column is in
        // the list; comparison is case-sensitive.
        BiPredicate<String, String> predicate = (tableName, columnName) ->
                table.equals(tableName) && columns.contains(columnName);
        return predicate;
    }
}
