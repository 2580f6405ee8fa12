// Stands in for the host platform's account provider (named by Env.setupCosmicEnv); not part of the library.
package kd.sdk.bos.config;

import kd.bos.context.RequestContext;
import kd.sdk.kingscript.config.AccountProvider;

/**
 * Account and tenant of the current request.
 */
public class AccountProviderImpl implements AccountProvider {

    public AccountProviderImpl() {
    }

    @Override
    public String getAccountId() {
        String accountId = RequestContext.get().getAccountId();
        return accountId == null ? "" : accountId;
    }

    @Override
    public String getTenantCode() {
        return RequestContext.get().getTenantId();
    }
}
