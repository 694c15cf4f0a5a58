/*
 * Carries the current advanced-configuration JSON, data type and tax rate into
 * RuleTemplateService.operationConfigClick, which forwards them as custom parameters of the
 * configuration dialog, with the rate sent as a plain string or null. Values are fixed at
 * construction and exposed through getters only.
 */
package kd.taxc.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 取数规则高级配置：当前配置JSON、数据类型及税率
 */
public class AdvanceConfDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 高级配置JSON
     */
    private String advancedConfJson;
    /**
     * 数据类型
     */
    private String dataType;
    /**
     * 税率（数据类型为jsflqs、cysldsqs时使用）
     */
    private BigDecimal vatRate;

    public AdvanceConfDto(String advancedConfJson, String dataType, BigDecimal vatRate) {
        this.advancedConfJson = advancedConfJson;
        this.dataType = dataType;
        this.vatRate = vatRate;
    }

    public String getAdvancedConfJson() {
        return advancedConfJson;
    }

    public String getDataType() {
        return dataType;
    }

    public BigDecimal getVatRate() {
        return vatRate;
    }
}
