/*
 * Resolves the account and tenant once per JVM from a system property. When the property is absent
 * it falls back to a fixed shared account with an empty tenant code.
 */
package kd.sdk.kingscript.config;

/**
 * Supplies the current account and tenant. The class is named by the property kingscript.accountProvider;
 * without it every script belongs to the shared account.
 */
public interface AccountProvider {

	String getAccountId();

	String getTenantCode();

	static AccountProvider get() {
		return Holder.INSTANCE;
	}

	/**
	 * Lazy holder: load runs on the first get() call, and a failure there surfaces as
	 * ExceptionInInitializerError, then as NoClassDefFoundError on later calls.
	 */
	final class Holder {

		private static final AccountProvider INSTANCE = load();

		private static AccountProvider load() {
			String className = System.getProperty("kingscript.accountProvider");
			if (className == null || className.isEmpty()) {
				return new AccountProvider() {
					@Override
					public String getAccountId() {
						return "ACCOUNT_SHARED";
					}

					@Override
					public String getTenantCode() {
						return "";
					}
				};
			}
			try {
				// Needs an accessible no-argument constructor; a class that is not an
				// AccountProvider fails with a ClassCastException, which this catch does not wrap.
				return (AccountProvider) Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create account provider " + className, e);
			}
		}

		private Holder() {
		}
	}
}
