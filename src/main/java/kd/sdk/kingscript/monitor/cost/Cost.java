package kd.sdk.kingscript.monitor.cost;

import kd.sdk.kingscript.config.AccountProvider;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.stat.Stat;

import org.slf4j.Logger;

/**
 * @className: Cost
 * @description: A simple tool class for counting the consumption time of countdown
 */
public class Cost implements AutoCloseable {
    /**
     * Loggers are shared by all instances. A Cost times one span from construction until close()
     * and is meant for try-with-resources.
     */
    private static final Logger logger = Logs.getLogger();

    private long beginTS;

    private long cost;

    private final String type;

    private final String name;

    private final String accountId;

    private String exceptionContext;

    private transient boolean checkWarn;


    private transient boolean logOnClose;

    /**
     * 不获取上层传递脚本路径
     */
    public final static String COMMON_SCRIPTPATH = "common_scriptpath";

    /**
     * Used when the caller passes no script path, so all such costs share one script-path bucket
     * in Stat.
     */
    private String scriptPath = COMMON_SCRIPTPATH;

    public Cost(String type, String name) {
        // Timing starts here, not at try-entry, so any work between construction and close() is
        // counted.
        this.beginTS = System.currentTimeMillis();
        this.type = type;
        this.name = name;
        AccountProvider accountProvider = AccountProvider.get();
        // Captured on the constructing thread. A null account makes close() skip Stat.stat, so the
        // cost is never aggregated.
        this.accountId = accountProvider.getAccountId();
    }

    public Cost(String type, String name, String scriptPath) {
        this(type, name);
        this.scriptPath = scriptPath;
    }

    /**
     * 获取类型
     * Get the type
     *
     * @return String
     */
    public String getType() {
        return type;
    }

    /**
     * 获取名称
     * Get the name of
     *
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * 获取AccountId
     * Gets the accountId
     *
     * @return String
     */
    public String getAccountId() {
        return accountId;
    }

    /**
     * 获取脚本路径
     *
     * @return String
     */
    public String getScriptPath() {
        return scriptPath;
    }

    @Override
    public String toString() {
        return "Cost{" + "type='" + type + '\'' + ", cost=" + cost + ", name='" + name + '\''
                + ", accountId=" + accountId + '}';
    }

    /**
     * log on close
     *
     * @return this
     */
    public Cost logOnClose() {
        this.logOnClose = true;
        return this;
    }

    /**
     * warn on close
     *
     * @return this
     */
    public Cost warnOnClose() {
        this.checkWarn = true;
        return this;
    }

    @Override
    public void close() {
        // Elapsed wall-clock milliseconds. Calling close() again recomputes from the same start
        // and queues the cost again.
        this.cost = System.currentTimeMillis() - this.beginTS;
        if (logOnClose) {
            logger.debug(toString());
        }
        if (checkWarn) {
            // The warning check runs synchronously on the closing thread; aggregation happens
            // later on the monitor thread.
            Stat.warnCost(this);
        }
        if (accountId != null) {
            Stat.stat(this);
        }
    }

    /**
     * 获取 cost
     *
     * @return long cost
     */
    public long getCost() {
        return cost;
    }

    public void setExceptionContext(String exceptionContext) {
        this.exceptionContext = exceptionContext;
    }

    /**
     * 获取 exceptionContext
     *
     * @return String exceptionContext
     */
    public String getExceptionContext() {
        return exceptionContext;
    }
}
