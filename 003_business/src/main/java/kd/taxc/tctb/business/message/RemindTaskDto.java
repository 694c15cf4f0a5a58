/*
 * Carries the display data of one filing-reminder item on top of the task, organization and period
 * fields inherited from RemindTaskRequest. Every field is a String holding an already resolved
 * name or number. The accessors neither validate nor supply defaults, so any field stays null
 * until it is set.
 */
package kd.taxc.tctb.business.message;

/**
 * 纳税申报提醒内容：申报清单中的税种、税务机关、申报表及缴款信息
 */
public class RemindTaskDto extends RemindTaskRequest {

    /**
     * Fixed so that serialized instances stay readable after compatible changes; Java
     * serialization rejects data written under a different value. Each serializable class in the
     * hierarchy has its own value.
     */
    private static final long serialVersionUID = 1L;

    // 税种
    private String taxtype;
    // 税务机关名称
    private String taxofficeName;
    // 申报表编号
    private String sbbBillno;
    // 草稿状态名称
    private String draftStatusName;
    // 申报表状态名称
    private String sbbStatusName;
    // 缴款状态名称
    private String payStatusName;
    // 草稿类型名称
    private String draftTypeName;
    // 申报表类型名称
    private String sbbTypeName;
    // 模板名称
    private String templateName;

    /**
     * The accessors below are plain pass-throughs with no side effects, so a caller fills the
     * object field by field before handing it on.
     */
    public String getTaxtype() {
        return taxtype;
    }

    public void setTaxtype(String taxtype) {
        this.taxtype = taxtype;
    }

    public String getTaxofficeName() {
        return taxofficeName;
    }

    public void setTaxofficeName(String taxofficeName) {
        this.taxofficeName = taxofficeName;
    }

    public String getSbbBillno() {
        return sbbBillno;
    }

    public void setSbbBillno(String sbbBillno) {
        this.sbbBillno = sbbBillno;
    }

    public String getDraftStatusName() {
        return draftStatusName;
    }

    public void setDraftStatusName(String draftStatusName) {
        this.draftStatusName = draftStatusName;
    }

    public String getSbbStatusName() {
        return sbbStatusName;
    }

    public void setSbbStatusName(String sbbStatusName) {
        this.sbbStatusName = sbbStatusName;
    }

    public String getPayStatusName() {
        return payStatusName;
    }

    public void setPayStatusName(String payStatusName) {
        this.payStatusName = payStatusName;
    }

    public String getDraftTypeName() {
        return draftTypeName;
    }

    public void setDraftTypeName(String draftTypeName) {
        this.draftTypeName = draftTypeName;
    }

    public String getSbbTypeName() {
        return sbbTypeName;
    }

    public void setSbbTypeName(String sbbTypeName) {
        this.sbbTypeName = sbbTypeName;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }
}
