// Stand-in for the Kingdee Cosmic platform class kd.bos.service.upgrade.UpgradeResult (written from this project's calls).
package kd.bos.service.upgrade;

/** What an upgrade step reports: success, log text, error text and level ("el"). */
public class UpgradeResult {
    private boolean success;
    private String log;
    private String errorInfo;
    private String el;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }
}
