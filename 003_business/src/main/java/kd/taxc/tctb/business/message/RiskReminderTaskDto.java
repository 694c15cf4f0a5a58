/*
 * Reminder payload for a risk result. It adds only the risk name and number to the shared fields,
 * with plain accessors and no validation.
 */
package kd.taxc.tctb.business.message;

/**
 * 风险提醒内容：风险运行结果中的风险信息
 */
public class RiskReminderTaskDto extends RemindTaskRequest {

    private static final long serialVersionUID = 1L;

    // 风险名称
    private String riskName;
    // 风险编码
    private String riskNumber;

    public String getRiskName() {
        return riskName;
    }

    public void setRiskName(String riskName) {
        this.riskName = riskName;
    }

    public String getRiskNumber() {
        return riskNumber;
    }

    public void setRiskNumber(String riskNumber) {
        this.riskNumber = riskNumber;
    }
}
