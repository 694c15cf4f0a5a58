// Stand-in for the Kingdee Cosmic platform class kd.bos.entity.param.AppParam (written from this project's calls).
package kd.bos.entity.param;

/** Which application parameters to read: application id and organisation. */
public class AppParam {
    private String appId;
    private Long orgId;
    private String viewType = "15";

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
