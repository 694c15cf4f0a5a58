/*
 * Abstract base for reminder payloads, holding the fields that every reminder shares; subclasses
 * add the type-specific fields. Because it implements Serializable, every field, including those
 * that subclasses add, must stay serializable.
 */
package kd.taxc.tctb.business.message;

import java.io.Serializable;

/**
 * 提醒内容：各类提醒共有的任务、组织及属期信息
 */
public abstract class RemindTaskRequest implements Serializable {

    /**
     * Versions only this class's own serialized fields; the subclasses declare their own values.
     */
    private static final long serialVersionUID = 1L;

    // 提醒任务id
    private Long taskId;
    // 组织id
    private String orgId;
    // 提醒类型
    private String remindType;
    // 组织名称
    private String orgName;
    // 组织编码
    private String orgNumber;
    // 税款所属期起
    private String skssqq;
    // 税款所属期止
    private String skssqz;

    /**
     * taskId is a Long and may be null, while orgId is kept as a String, so callers convert
     * between the two themselves.
     */
    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getRemindType() {
        return remindType;
    }

    public void setRemindType(String remindType) {
        this.remindType = remindType;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getSkssqq() {
        return skssqq;
    }

    /**
     * Both period bounds are free-form strings; no date format is enforced here.
     */
    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }
}
