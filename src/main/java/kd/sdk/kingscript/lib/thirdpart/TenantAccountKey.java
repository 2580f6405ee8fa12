package kd.sdk.kingscript.lib.thirdpart;

import java.util.Objects;

/**
 * A tenant and account pair, the key of per-account script_modules copies.
 */
public final class TenantAccountKey {

    private static final int MAX_PART_LENGTH = 64;

    private final String tenantId;

    private final String accountId;

    public TenantAccountKey(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    /**
     * A directory name unique per pair: the sanitised ids and 8 hex digits of a hash of the raw pair,
     * e.g. <code>t1_a1_0c1d2e3f</code>.
     */
    public String toCacheId() {
        String raw = tenantId + '\u0000' + accountId;
        return sanitize(tenantId) + '_' + sanitize(accountId) + '_' + String.format("%08x", raw.hashCode());
    }

    private static String sanitize(String s) {
        String v = String.valueOf(s).replaceAll("[^A-Za-z0-9._-]", "_");
        return v.length() > MAX_PART_LENGTH ? v.substring(0, MAX_PART_LENGTH) : v;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TenantAccountKey)) {
            return false;
        }
        TenantAccountKey that = (TenantAccountKey) o;
        return Objects.equals(tenantId, that.tenantId) && Objects.equals(accountId, that.accountId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tenantId, accountId);
    }

    @Override
    public String toString() {
        return "TenantAccountKey{tenantId=" + tenantId + ", accountId=" + accountId + '}';
    }
}
