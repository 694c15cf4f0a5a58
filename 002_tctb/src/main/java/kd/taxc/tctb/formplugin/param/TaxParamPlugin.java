/*
 * Shows one tax parameter whose allowed values are kept as a JSON object of key to caption and
 * whose chosen value is stored as captions. beforeBindData turns the JSON into the option lists of
 * the paramvalue and mulvalue combos and maps the stored captions back to keys. beforeDoOperation
 * then cancels a Save when haveConflict finds a forbidden pair in mulvalue.
 */
package kd.taxc.tctb.formplugin.param;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;

public class TaxParamPlugin extends AbstractFormPlugin {

    private static String PARAM_VALUE = "paramvalue";
    private static String AVALIBLE_VAL = "avalibleval";
    private static String PARAM_KEY = "paramkey";
    private static String MUL_VALUE = "mulvalue";
    private static String IS_MULTIPLE = "ismultiple";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ComboEdit combo = this.getControl(PARAM_VALUE);
        ComboEdit combo2 = this.getControl(MUL_VALUE);
        List<ComboItem> items = new ArrayList<>(12);
        DynamicObject dataEntity = getModel().getDataEntity();
        String avalibleVal = dataEntity.getString(AVALIBLE_VAL);
        String paramValue = dataEntity.getString(PARAM_VALUE);
        JSONObject avalibleValJSON = (JSONObject) JSONObject.parse(avalibleVal);
        // Each JSON entry becomes one option, with the key as its value and the caption as its
        // text; both combos share the same list.
        for (Map.Entry entry : avalibleValJSON.entrySet()) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(String.valueOf(entry.getValue())));
            item.setValue(String.valueOf(entry.getKey()));
            items.add(item);
        }
        combo.setComboItems(items);
        combo2.setComboItems(items);
        // Any ismultiple other than "1" is treated as single: the first key whose caption equals
        // the stored value becomes paramvalue, and with no match paramvalue stays as stored.
        if (!StringUtil.equalsIgnoreCase(dataEntity.getString(IS_MULTIPLE), "1")) {
            for (Map.Entry entry : avalibleValJSON.entrySet()) {
                if (entry.getValue().equals(paramValue)) {
                    getModel().setValue(PARAM_VALUE, entry.getKey());
                    break;
                }
            }
        } else {
            // multi-select values are stored as captions separated by full-width semicolons
            String[] split = paramValue.split("；", -1);
            List<String> splitedVal = Stream.of(split).filter(val -> EmptyCheckUtils.isNotEmpty(val)).collect(Collectors.toList());
            StringBuffer mulVal = new StringBuffer();
            mulVal.append(',');
            for (Map.Entry entry : avalibleValJSON.entrySet()) {
                if (splitedVal.contains(entry.getValue())) {
                    mulVal.append(entry.getKey());
                    mulVal.append(',');
                }
            }
            getModel().setValue(MUL_VALUE, mulVal);
        }
        // Marks the mapped values as unchanged so that binding alone does not flag the form as
        // edited.
        getModel().setDataChanged(false);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save && haveConflict()) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("不能同时选择同一账簿的本年选项与上年选项，请修改。",
                    "TaxParamPlugin_0", "taxc-tctb-formplugin", new Object[0]));
        }
    }

    public Boolean haveConflict() {
        DynamicObject dataEntity = getModel().getDataEntity();
        String paramKey = dataEntity.getString(PARAM_KEY);
        String mulVal = dataEntity.getString(MUL_VALUE);
        // The leading and trailing commas yield empty items, which do not affect contains; for
        // example, ",jtzt_bn,jtzt_sn," under key hjtzrznd returns true.
        String[] splitedVAl = mulVal.split(",", -1);
        List<String> list = Stream.of(splitedVAl).collect(Collectors.toList());
        if ((StringUtil.equalsIgnoreCase(paramKey, "hjtzrznd") || StringUtil.equalsIgnoreCase(paramKey, "sjtzrznd"))
                && ((list.contains("jtzt_bn") && list.contains("jtzt_sn"))
                || (list.contains("bdzt_bn") && list.contains("bdzt_sn")))) {
            return true;
        }
        return false;
    }
}
