/*
 * Immutable parameter object that bundles everything RuleTemplateService needs to write default
 * advanced-configuration values into one entry row: the data model, the row, the chosen data
 * source and amount field, and the two field keys to write into. All fields are final and set once
 * in the constructor.
 */
package kd.taxc.common.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 设置高级配置默认值所需的参数
 */
public class AdvanceConfDefaultDto {

    /**
     * Model that receives the description and JSON values through setValue(key, value, rowIndex).
     */
    private final IDataModel model;
    /**
     * 分录行号
     */
    private final int rowIndex;
    /**
     * 数据源
     */
    private final DynamicObject table;
    /**
     * 取数字段
     */
    private final DynamicObject amountField;
    /**
     * 高级配置说明字段标识
     */
    private final String confKey;
    /**
     * 高级配置JSON字段标识
     */
    private final String confJsonKey;

    /**
     * No argument is checked here; a null amountField is the case RuleTemplateService treats as
     * clearing both target fields.
     */
    public AdvanceConfDefaultDto(IDataModel model, int rowIndex, DynamicObject table, DynamicObject amountField,
            String confKey, String confJsonKey) {
        this.model = model;
        this.rowIndex = rowIndex;
        this.table = table;
        this.amountField = amountField;
        this.confKey = confKey;
        this.confJsonKey = confJsonKey;
    }

    public IDataModel getModel() {
        return model;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getTable() {
        return table;
    }

    public DynamicObject getAmountField() {
        return amountField;
    }

    public String getConfKey() {
        return confKey;
    }

    public String getConfJsonKey() {
        return confJsonKey;
    }
}
