// Stand-in for the Kingdee Cosmic platform class kd.bos.context.RequestContext (written from this project's calls).
package kd.bos.context;

/**
 * The current request: user, organisation, tenant and account. One context for the whole process; the host
 * (a test or the example) sets it: {@code RequestContext.get().setCurrUserId(...)}, {@code setOrgId(...)}.
 */
public class RequestContext {
    private static volatile RequestContext current = new RequestContext();

    private long currUserId;
    private long orgId;
    private String userName = "";
    private String tenantId = "tenant";
    private String accountId = "account";
    private String lang = "zh_CN";

    public static RequestContext get() {
        return current;
    }

    /** Replaces the current context (a fresh one when null) and returns it. */
    public static RequestContext set(RequestContext ctx) {
        current = ctx == null ? new RequestContext() : ctx;
        return current;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    /** The current user id as text. */
    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setUserId(String userId) {
        this.currUserId = userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
