/*
 * Groups the per-tenant objects that its connections share. The configuration, connection manager,
 * access log and memory monitor come from the caller. The server state and rate monitor are
 * created here, one of each per instance. The configuration is also passed to the SharedServices
 * base.
 */
package oracle.ml;

import oracle.json.common.SharedServices;

/**
 * State of one tenant shared by its connections: the configuration, the connection manager, the
 * server state (cursors, transactions), the rate monitor and the logs.
 */
public class MongoSharedServices extends SharedServices {
    private final MongoConfiguration conf;
    private final MongoConnectionManager connectionManager;
    private final MongoAccessLog accessLog;
    private final MongoMemoryMonitor memoryMonitor;
    /**
     * Created per instance, so each tenant has its own set of cursors and transactions.
     */
    private final MongoServer server = new MongoServer();
    private final RateMonitor rateMonitor = new RateMonitor();

    public MongoSharedServices(MongoConfiguration conf, MongoConnectionManager connectionManager,
                               MongoAccessLog accessLog, MongoMemoryMonitor memoryMonitor) {
        super(conf, false);
        this.conf = conf;
        this.connectionManager = connectionManager;
        this.accessLog = accessLog;
        this.memoryMonitor = memoryMonitor;
    }

    public MongoConfiguration getMongoConfiguration() {
        return conf;
    }

    public MongoConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public MongoAccessLog getAccessLog() {
        return accessLog;
    }

    public MongoMemoryMonitor getMemoryMonitor() {
        return memoryMonitor;
    }

    public MongoServer getMongoServer() {
        return server;
    }

    public RateMonitor getRateMonitor() {
        return rateMonitor;
    }
}
