// Stand-in for the Kingdee Cosmic platform class kd.bos.license.api.LicenseCheckResult (written from this project's calls).
package kd.bos.license.api;

import java.util.ArrayList;
import java.util.List;

/** The answer of a licence check; without a licence: no licence, no groups. */
public class LicenseCheckResult {
    private Boolean hasLicense;
    private String msg;
    private List<String> groupIDs = new ArrayList<>();

    public LicenseCheckResult() {
        this(false, null);
    }

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public void setHasLicense(Boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<String> getGroupIDs() {
        return groupIDs;
    }

    public void setGroupIDs(List<String> groupIDs) {
        this.groupIDs = groupIDs;
    }
}
