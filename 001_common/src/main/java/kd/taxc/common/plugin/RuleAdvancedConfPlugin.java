/*
 * Drives the advanced-configuration dialog opened by RuleTemplateService.operationConfigClick. On
 * creation it reads the custom parameters to prefill the access logic and, for the two
 * rate-bearing data types, the tax rate. On OK it rebuilds the configuration JSON and returns it,
 * with a description and a rate, to the parent, which receives them in its setadvancedconf close
 * callback.
 */
package kd.taxc.common.plugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.common.json.JsonUtil;
import kd.taxc.common.util.StringUtil;

/**
 * 取数规则高级配置（tctb_rule_advancedconf）：按高级配置JSON显示取数逻辑，数据类型为jsflqs、cysldsqs时显示税率；
 * 确定时返回高级配置说明、高级配置JSON及税率
 */
public class RuleAdvancedConfPlugin extends AbstractFormPlugin {
    private static final String KEY_ACCESS_LOGIC = "accesslogic";
    private static final String KEY_VAT_RATE = "vatrate";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        // A missing or blank advancedconfjson yields null from JsonUtil, which the next line
        // handles; a non-string accesslogic value in the JSON would fail the cast.
        Map<String, Object> conf = JsonUtil.fromJson((String) parameter.getCustomParam("advancedconfjson"), Map.class);
        String accessLogic = conf == null ? null : (String) conf.get(KEY_ACCESS_LOGIC);
        // 未配置时默认本期合计
        getModel().setValue(KEY_ACCESS_LOGIC, StringUtil.isBlank(accessLogic) ? "bqhj" : accessLogic);
        // The rate field is hidden for other data types, and for them no passed rate is loaded.
        getView().setVisible(hasVatRate(), KEY_VAT_RATE);
        String vatRate = parameter.getCustomParam(KEY_VAT_RATE);
        if (hasVatRate() && StringUtil.isNotBlank(vatRate)) {
            // The rate arrives as a plain string from RuleTemplateService, so new BigDecimal can
            // parse it; a non-numeric string would throw NumberFormatException.
            getModel().setValue(KEY_VAT_RATE, new BigDecimal(vatRate));
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            String accessLogic = (String) getModel().getValue(KEY_ACCESS_LOGIC);
            // OK is blocked while the access logic is empty, and the dialog stays open.
            if (StringUtil.isBlank(accessLogic)) {
                getView().showErrorNotification(ResManager.loadKDString("请选择取数逻辑。", "RuleAdvancedConfPlugin_0", "taxc-tctb-common", new Object[0]));
                return;
            }
            FormShowParameter parameter = getView().getFormShowParameter();
            Map<String, Object> conf = new LinkedHashMap<>();
            conf.put(KEY_ACCESS_LOGIC, accessLogic);
            conf.put("fieldname", parameter.getCustomParam("fieldname"));
            conf.put("fieldsubname", parameter.getCustomParam("fieldsubname"));
            // tableid is added only when the opener passed one, matching what RuleTemplateService
            // writes for a row with no data source.
            if (parameter.getCustomParam("tableid") != null) {
                conf.put("tableid", parameter.getCustomParam("tableid"));
            }
            // The description uses the combo item's display name, unlike the default written by
            // RuleTemplateService, which shows any code other than bqhj as the raw code.
            String logicName = ((ComboProp) getModel().getProperty(KEY_ACCESS_LOGIC)).getItemByName(accessLogic);
            Map<String, Object> ret = new HashMap<>();
            ret.put("advancedconf", String.format(ResManager.loadKDString("取数逻辑：%s", "RuleAdvancedConfPlugin_1", "taxc-tctb-common", new Object[0]), logicName));
            ret.put("advancedconfjson", JsonUtil.toJson(conf));
            // Data types without a rate return zero rather than null.
            ret.put(KEY_VAT_RATE, hasVatRate() ? getModel().getValue(KEY_VAT_RATE) : BigDecimal.ZERO);
            // Data is handed to the parent before the dialog closes, so the close callback can
            // read it.
            getView().returnDataToParent(ret);
            getView().close();
        } else if ("btncancel".equals(key)) {
            getView().close();
        }
    }

    /**
     * 数据类型为计税方法取数、差异税率取数时才有税率
     */
    private boolean hasVatRate() {
        String dataType = getView().getFormShowParameter().getCustomParam("datatype");
        // E.g. datatype "jsflqs" gives true, and a missing datatype gives false.
        return "jsflqs".equals(dataType) || "cysldsqs".equals(dataType);
    }
}
