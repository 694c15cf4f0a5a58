/*
 * Carries the result of checking whether a tax entity record may be opened for an organization. It
 * holds the record and organization ids, whether opening is allowed, a tip category with its
 * message, and the operation status to open the form in. It is a plain serializable bean whose
 * setters store values as given, without validation.
 */
package kd.taxc.tctb.common.vo;

import java.io.Serializable;

import kd.bos.bill.OperationStatus;

/**
 * 打开纳税主体信息的校验结果
 */
public class OpenTaxMainVo implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 纳税主体信息id
     */
    private Long pkId;
    /**
     * 组织id
     */
    private Long orgId;
    /**
     * 是否允许打开
     */
    private boolean open;
    /**
     * 提示分类：exist、view、addnew、edit、mutex
     */
    private String tipClassify;
    /**
     * 提示信息
     */
    private String tipMessage;
    /**
     * 打开状态
     */
    private OperationStatus viewStatus;

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public String getTipClassify() {
        return tipClassify;
    }

    public void setTipClassify(String tipClassify) {
        this.tipClassify = tipClassify;
    }

    public String getTipMessage() {
        return tipMessage;
    }

    public void setTipMessage(String tipMessage) {
        this.tipMessage = tipMessage;
    }

    public OperationStatus getViewStatus() {
        return viewStatus;
    }

    public void setViewStatus(OperationStatus viewStatus) {
        this.viewStatus = viewStatus;
    }
}
