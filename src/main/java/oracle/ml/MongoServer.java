/*
 * Holds one tenant's cursors by number and transactions by session key in concurrent maps, plus a
 * cache of name strings. Connections add, look up and remove entries. Periodic calls to
 * cursorCheck close idle cursors in place, and checkTransactions hands expired transactions to an
 * executor for rollback.
 */
package oracle.ml;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server-wide state of one tenant: its open cursors and its transactions, both reached from
 * any connection of the tenant.
 */
public class MongoServer {
    static final Logger LOG = Logger.getLogger(MongoServer.class.getName());

    /**
     * The counter is seeded from the low 28 bits of nanoTime, so cursor numbers start at a
     * different point on each run.
     */
    private final AtomicLong cursorNumbers = new AtomicLong(System.nanoTime() & 0xFFFFFFFL);
    private final Map<Long, MongoCursor> cursors = new ConcurrentHashMap<Long, MongoCursor>();
    private final Map<String, MongoTransaction> transactions = new ConcurrentHashMap<String, MongoTransaction>();
    /**
     * Maps each name to itself; the first instance stored is the one every caller gets back.
     */
    private final Map<String, String> names = new ConcurrentHashMap<String, String>();

    /**
     * The text of an exception with its stack trace.
     */
    public static String renderException(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /**
     * The database schema of a MongoDB database name.
     */
    public static String schemaFromDb(String db) {
        // Upper-cases with the default locale, so "sales" becomes "SALES". A null name gives null.
        return (db == null) ? null : db.toUpperCase();
    }

    /**
     * The database names of the tenant: its users, in lower case.
     */
    public List<String> getDatabaseNames(MongoSharedServices shared, MongoAccessLog.RequestLog log)
            throws MongoSodaException {
        List<String> users = shared.getConnectionManager().getUsers(log);
        List<String> result = new ArrayList<String>();
        // A null list from the connection manager gives an empty result.
        if (users != null) {
            for (String user : users) {
                result.add(user.toLowerCase());
            }
        }
        return result;
    }

    /**
     * One shared instance per name.
     */
    public String nameFromCache(String name) {
        // putIfAbsent is atomic, so concurrent callers with equal strings all receive the same
        // instance.
        String old = names.putIfAbsent(name, name);
        return (old == null) ? name : old;
    }

    public long assignCursor() {
        // incrementAndGet hands out a distinct number to each caller, across threads; the first
        // number is the seed plus 1.
        return cursorNumbers.incrementAndGet();
    }

    public void putCursor(MongoCursor cursor) {
        cursors.put(cursor.getNumber(), cursor);
    }

    public MongoCursor getCursor(long number) {
        return cursors.get(number);
    }

    public MongoCursor removeCursor(long number) {
        return cursors.remove(number);
    }

    /**
     * Closes the cursors not used for longer than timeout milliseconds.
     */
    public void cursorCheck(MongoSharedServices services, long timeout) {
        long now = System.currentTimeMillis();
        for (Iterator<MongoCursor> it = cursors.values().iterator(); it.hasNext();) {
            MongoCursor cursor = it.next();
            // The lock is tried only for cursors idle past the timeout. A cursor whose getLock(0)
            // returns false stays in the map for a later check. Removing through the iterator is
            // allowed on a ConcurrentHashMap view while iterating.
            if (now - cursor.getLastUsed() > timeout && cursor.getLock(0)) {
                it.remove();
                try {
                    cursor.close();
                } catch (IOException e) {
                    // The cursor is already out of the map, so a failed close is only logged.
                    LOG.warning(e.getMessage());
                }
            }
        }
    }

    public MongoTransaction getTransaction(String sessionKey) {
        return transactions.get(sessionKey);
    }

    public void putTransaction(MongoTransaction txn) {
        transactions.put(txn.getSessionKey(), txn);
    }

    public MongoTransaction removeTransaction(String sessionKey) {
        return transactions.remove(sessionKey);
    }

    /**
     * Rolls back, on the executor, the transactions that expired.
     */
    public void checkTransactions(MongoSharedServices services, Executor executor, long timeout) {
        long now = System.currentTimeMillis();
        for (final MongoTransaction txn : transactions.values()) {
            if (txn.getExpiredTime() < now) {
                // The two-argument remove drops the entry only if it still maps to this
                // transaction, so a newer transaction stored under the same key is kept. The
                // rollback runs on the executor, so this loop does not wait for it.
                transactions.remove(txn.getSessionKey(), txn);
                executor.execute(new Runnable() {
                    public void run() {
                        try {
                            txn.endTransaction(false);
                        } catch (MongoSodaException e) {
                            // A failed rollback is logged only at FINE, and no one else sees it.
                            if (LOG.isLoggable(Level.FINE)) {
                                LOG.fine(renderException(e));
                            }
                        }
                    }
                });
            }
        }
    }
}
