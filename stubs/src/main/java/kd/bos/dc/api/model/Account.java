// Stand-in for the host's data-centre account: an account id and its tenant id.
package kd.bos.dc.api.model;

public class Account {

    private final String accountId;
    private final String tenantId;

    public Account(String accountId, String tenantId) {
        this.accountId = accountId;
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
