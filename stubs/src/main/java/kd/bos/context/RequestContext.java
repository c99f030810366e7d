// Stand-in for the host's request context: account, tenant, user, org and language, bound to the current thread.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String accountId;
    private String tenantId;
    private String userId = "0";
    private long orgId;
    private Lang lang = Lang.zh_CN;

    public static RequestContext create() {
        RequestContext context = new RequestContext();
        CURRENT.set(context);
        return context;
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    RequestContext copy() {
        RequestContext c = new RequestContext();
        c.accountId = accountId;
        c.tenantId = tenantId;
        c.userId = userId;
        c.orgId = orgId;
        c.lang = lang;
        return c;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
