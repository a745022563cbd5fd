// Stand-in for the platform's kd.bos.context.RequestContext: the tenant and account of the current
// request, set by the host (here stub.Launcher).
package kd.bos.context;

public class RequestContext {
    private static RequestContext current;
    private final String tenantId;
    private final String accountId;

    public RequestContext(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext rc) {
        current = rc;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
