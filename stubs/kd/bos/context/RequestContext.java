// Stands in for the host platform's request context; not part of the library.
package kd.bos.context;

/**
 * Thread-bound (inherited by child threads). Without one set, get() gives a default built from
 * kingscript.stub.tenantId (default "") and kingscript.stub.accountId (default ACCOUNT_SHARED).
 */
public class RequestContext {

    private static final InheritableThreadLocal<RequestContext> current = new InheritableThreadLocal<>();

    private final String tenantId;

    private final String accountId;

    /**
     * Stand-in only.
     */
    public RequestContext(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public static RequestContext get() {
        RequestContext rc = current.get();
        if (rc == null) {
            rc = new RequestContext(System.getProperty("kingscript.stub.tenantId", ""),
                    System.getProperty("kingscript.stub.accountId", "ACCOUNT_SHARED"));
        }
        return rc;
    }

    /**
     * Stand-in only.
     */
    public static void set(RequestContext rc) {
        current.set(rc);
    }

    /**
     * Stand-in only.
     */
    public static void remove() {
        current.remove();
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
