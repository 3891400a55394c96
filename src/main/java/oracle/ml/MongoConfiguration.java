package oracle.ml;

import java.util.Properties;

import oracle.json.common.Configuration;

/**
 * Settings of the MongoDB listener, read from the properties it is started with:
 * mongo.op.timeout (operations and cursors), mongo.txn.timeout, mongo.cursor.timeout,
 * mongo.cache.timeout, mongo.stats.timeout, mongo.op.limit (largest message in bytes),
 * mongo.tls and mongo.tls.sni. Durations are numbers of milliseconds or numbers with a unit
 * (ms, s, m, h, d).
 */
public class MongoConfiguration extends Configuration {

    private final long opTimeout;
    private final long txnTimeout;
    private final long cursorTimeout;
    private final long cacheTimeout;
    private final long statsTimeout;
    private final long opLimit;
    private final boolean ssl;
    private final boolean sni;

    public MongoConfiguration(Properties props) {
        super(props);
        opTimeout = duration("mongo.op.timeout", 10 * 60 * 1000L);
        txnTimeout = duration("mongo.txn.timeout", 60 * 1000L);
        // Defaults to the parsed operation timeout, so it must be read after opTimeout.
        cursorTimeout = duration("mongo.cursor.timeout", opTimeout);
        cacheTimeout = duration("mongo.cache.timeout", -1L);
        statsTimeout = duration("mongo.stats.timeout", 60 * 60 * 1000L);
        // Read with the duration rules: a plain number is bytes, but a unit multiplies it, so "2s"
        // gives 2000.
        opLimit = duration("mongo.op.limit", 48L * 1000 * 1000);
        ssl = Boolean.parseBoolean(value("mongo.tls", "false"));
        sni = Boolean.parseBoolean(value("mongo.tls.sni", "false"));
    }

    private String value(String name, String dflt) {
        String v = getProperty(name);
        // A blank value counts as unset; others are trimmed.
        return (v == null || v.trim().isEmpty()) ? dflt : v.trim();
    }

    private long duration(String name, long dflt) {
        String v = value(name, null);
        if (v == null) {
            return dflt;
        }
        // Digits and minus signs form the number and the rest the unit: "30 s" gives 30000, while
        // "1.5h" yields unit ".h" and falls back to the default.
        String digits = v.replaceAll("[^0-9-]", "");
        String unit = v.replaceAll("[0-9-]", "").trim().toLowerCase();
        try {
            long n = Long.parseLong(digits);
            switch (unit) {
                case "":
                case "ms":
                    return n;
                case "s":
                    return n * 1000L;
                case "m":
                    return n * 60000L;
                case "h":
                    return n * 3600000L;
                case "d":
                    return n * 86400000L;
                default:
                    return dflt;
            }
        } catch (NumberFormatException e) {
            // Also reached when no digits are left, as in "s".
            return dflt;
        }
    }

    public long getOpTimeout() {
        return opTimeout;
    }

    public long getTxnTimeout() {
        return txnTimeout;
    }

    public long getCursorTimeout() {
        return cursorTimeout;
    }

    public long getCacheTimeout() {
        return cacheTimeout;
    }

    public long getStatsTimeout() {
        return statsTimeout;
    }

    /**
     * The largest message accepted, in bytes; zero or less for no limit.
     */
    public long getOpLimit() {
        return opLimit;
    }

    public boolean useSsl() {
        return ssl;
    }

    public boolean useSni() {
        return sni;
    }
}
