/*
 * Static helpers shared by rule template forms that have one entry grid, covering three stages of
 * editing a row. setRuleConfig filters the F7 lists when a data source or amount field is picked,
 * setAdvanceConfDefaultValue writes default advanced settings once an amount field is chosen, and
 * operationConfigClick opens the advanced-configuration dialog. The dialog and the default writer
 * produce JSON of the same shape for the row, and the dialog returns its result through the close
 * callback. Callers must handle the setadvancedconf action in their plugin's close callback to
 * store that result.
 */
package kd.taxc.common.service;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.common.dto.AdvanceConfDefaultDto;
import kd.taxc.common.dto.AdvanceConfDto;
import kd.taxc.common.json.JsonUtil;
import kd.taxc.common.util.StringUtil;
import kd.taxc.enums.RuleCodeEnum;

/**
 * 穿透取数规则模板（单分录）的公共逻辑：数据源、取数字段的F7过滤，高级配置的默认值及打开高级配置页面
 * <p>
 * 高级配置页面 tctb_rule_advancedconf 以模态打开，自定义参数：advancedconfjson、datatype、vatrate、tableid、fieldname、
 * fieldsubname；关闭时以“setadvancedconf”回调，返回Map：advancedconf（说明）、advancedconfjson、vatrate。
 * 高级配置JSON形如 {"accesslogic":"bqhj","fieldname":"xxx","fieldsubname":"xxx"}。
 */
public class RuleTemplateService {

    public static final String FORM_ADVANCED_CONF = "tctb_rule_advancedconf";
    /**
     * Callback action id that the calling plugin matches in its close callback to pick up the map
     * the dialog returns.
     */
    public static final String ACTION_SET_ADVANCED_CONF = "setadvancedconf";
    /**
     * Entry whose current row index setRuleConfig reads; the form must use this entry key for the
     * F7 filters to target the right row.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String KEY_ACCESS_LOGIC = "accesslogic";
    /**
     * 默认取数逻辑：本期合计
     */
    private static final String DEFAULT_ACCESS_LOGIC = "bqhj";

    private RuleTemplateService() {
    }

    /**
     * 打开高级配置页面
     */
    public static void operationConfigClick(AdvanceConfDto advanceConfDto, BeforeDoOperationEventArgs args,
            EntryGrid entryGrid, DynamicObject amountField, Long tableEntityId, IFormView view, int focusRow,
            String entryKey, IFormPlugin plugin) {
        // A negative focus row means no row is selected, and the operation is cancelled so nothing
        // further runs.
        if (focusRow < 0 || entryGrid == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择分录行。", "RuleTemplateService_0", "taxc-tctb-common", new Object[0]));
            args.setCancel(true);
            return;
        }
        // The dialog needs the amount field's names for its JSON, so it is not opened without an
        // amount field.
        if (amountField == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择取数字段。", "RuleTemplateService_1", "taxc-tctb-common", new Object[0]));
            args.setCancel(true);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ADVANCED_CONF);
        // The dialog is modal, so its result comes back only through the close callback registered
        // below.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // advanceConfDto must be non-null here, because its values are read without a check.
        parameter.setCustomParam("advancedconfjson", advanceConfDto.getAdvancedConfJson());
        parameter.setCustomParam("datatype", advanceConfDto.getDataType());
        BigDecimal vatRate = advanceConfDto.getVatRate();
        // Sent as plain text, e.g. 0.13 stays "0.13" rather than scientific notation, so the
        // dialog's new BigDecimal can parse it; null means no rate is prefilled.
        parameter.setCustomParam("vatrate", vatRate == null ? null : vatRate.toPlainString());
        // Passed as the Long id; the dialog copies it into the JSON only when it is non-null.
        parameter.setCustomParam("tableid", tableEntityId);
        parameter.setCustomParam("fieldname", amountField.getString("fieldname"));
        parameter.setCustomParam("fieldsubname", amountField.getString("fieldsubname"));
        parameter.setCustomParam("entrykey", entryKey);
        // The callback is bound to the caller's plugin, so closing the dialog invokes that
        // plugin's close callback with action setadvancedconf.
        parameter.setCloseCallBack(new CloseCallBack(plugin, ACTION_SET_ADVANCED_CONF));
        view.showForm(parameter);
    }

    /**
     * 数据源、取数字段的F7过滤：取数字段只能选当前行数据源的字段；数据源按使用组织及当前规则类型适用的数据源过滤
     */
    public static void setRuleConfig(BeforeF7SelectEvent evt, IDataModel model, IFormView view) {
        String name = evt.getProperty().getName();
        // Uses the entry's current row, so the F7 filter follows whichever row has focus.
        int rowIndex = model.getEntryCurrentRowIndex(ENTRY_ENTITY);
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        if ("amountfield".equals(name)) {
            DynamicObject table = (DynamicObject) model.getValue("table", rowIndex);
            // With no data source on the row there is nothing to filter the fields by, so the F7
            // is cancelled with a hint.
            if (table == null) {
                view.showTipNotification(ResManager.loadKDString("请先选择数据源。", "RuleTemplateService_2", "taxc-tctb-common", new Object[0]));
                evt.setCancel(true);
                return;
            }
            showParameter.getListFilterParameter().setFilter(new QFilter("tableid", "=", table.get("id")));
        } else if ("table".equals(name)) {
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (org != null) {
                // Limits the data-source list to what the selected org may use.
                showParameter.setUseOrgId(org.getLong("id"));
            }
            // The rule type comes from the current form id; a blank result skips this filter and
            // leaves every data source selectable.
            String ruleType = RuleCodeEnum.getRuleType(view.getFormShowParameter().getFormId());
            if (StringUtil.isNotBlank(ruleType)) {
                // Collects the data-source rule ids whose base-data bill number equals the rule
                // type, and limits the F7 to exactly those ids.
                DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id",
                        new QFilter[]{new QFilter("basedataid.billno", "=", ruleType)});
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in",
                        collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
            }
        }
    }

    /**
     * 取数字段变化后设置高级配置默认值：取数逻辑取字段上的设置，未设置时为本期合计；无取数字段时清空
     */
    public static void setAdvanceConfDefaultValue(IDataModel model, int rowIndex, DynamicObject table,
            DynamicObject amountField, String confKey, String confJsonKey) {
        // The public overload only packs its arguments into the DTO.
        setAdvanceConfDefaultValue(new AdvanceConfDefaultDto(model, rowIndex, table, amountField, confKey, confJsonKey));
    }

    private static void setAdvanceConfDefaultValue(AdvanceConfDefaultDto dto) {
        IDataModel model = dto.getModel();
        DynamicObject amountField = dto.getAmountField();
        // With no amount field, both the description cell and the JSON cell of the row are
        // cleared.
        if (amountField == null) {
            model.setValue(dto.getConfKey(), null, dto.getRowIndex());
            model.setValue(dto.getConfJsonKey(), null, dto.getRowIndex());
            return;
        }
        String accessLogic = null;
        // accesslogic is read only when the amount field's entity type declares that property;
        // otherwise the default applies.
        if (amountField.getDataEntityType().getProperties().get(KEY_ACCESS_LOGIC) != null) {
            accessLogic = amountField.getString(KEY_ACCESS_LOGIC);
        }
        if (StringUtil.isBlank(accessLogic)) {
            // A blank or absent value falls back to bqhj.
            accessLogic = DEFAULT_ACCESS_LOGIC;
        }
        // LinkedHashMap keeps key order, so the JSON reads accesslogic, fieldname, fieldsubname,
        // then tableid; e.g. field "amount" with sub-name "tax" in data source 1001 gives
        // {"accesslogic":"bqhj","fieldname":"amount","fieldsubname":"tax","tableid":1001}.
        Map<String, Object> conf = new LinkedHashMap<>();
        conf.put(KEY_ACCESS_LOGIC, accessLogic);
        conf.put("fieldname", amountField.getString("fieldname"));
        conf.put("fieldsubname", amountField.getString("fieldsubname"));
        if (dto.getTable() != null) {
            conf.put("tableid", dto.getTable().getLong("id"));
        }
        // Only the default code gets a localized label; any other code appears in the description
        // as the raw code.
        String logicName = DEFAULT_ACCESS_LOGIC.equals(accessLogic)
                ? ResManager.loadKDString("本期合计", "RuleTemplateService_3", "taxc-tctb-common", new Object[0]) : accessLogic;
        String description = String.format(ResManager.loadKDString("取数逻辑：%s", "RuleTemplateService_4", "taxc-tctb-common", new Object[0]), logicName);
        // Both cells are written to the given row index, not to the current row.
        model.setValue(dto.getConfKey(), description, dto.getRowIndex());
        model.setValue(dto.getConfJsonKey(), JsonUtil.toJson(conf), dto.getRowIndex());
    }
}
