package oracle.dbtools.db;

import java.sql.Connection;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One lock per connection, so that threads that share a connection take turns on it. The lock is
 * reentrant: a thread that holds it may take it again, and must release it as often.
 */
public class LockManager {

	/**
	 * Weak keys, so locks of dropped connections go away. WeakHashMap is not thread-safe, so every
	 * access is inside a synchronized method.
	 */
	private static final Map<Connection, ReentrantLock> LOCKS = new WeakHashMap<Connection, ReentrantLock>();

	private LockManager() {
	}

	private static synchronized ReentrantLock lockOf(Connection conn) {
		ReentrantLock lock = LOCKS.get(conn);
		if (lock == null) {
			lock = new ReentrantLock();
			LOCKS.put(conn, lock);
		}
		return lock;
	}

	/**
	 * Takes the lock of the connection, waiting for it; a null connection needs no lock, so the
	 * answer is then true too.
	 *
	 * @return true when the caller may use the connection and must call {@link #unlock}
	 */
	public static boolean lock(Connection conn) {
		if (conn == null) {
			return true;
		}
		try {
			// Interruptible, so a waiting thread can be stopped. The interrupt flag is set again
			// and false tells the caller not to use the connection.
			lockOf(conn).lockInterruptibly();
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public static void unlock(Connection conn) {
		if (conn == null) {
			return;
		}
		ReentrantLock lock = lockOf(conn);
		// Only a hold of the current thread is released, so an extra unlock, or one after a failed
		// lock, does nothing.
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	/**
	 * Forgets the lock of a connection that is no longer used.
	 */
	public static synchronized void forget(Connection conn) {
		ReentrantLock lock = LOCKS.get(conn);
		// A held lock is kept, so the holder's unlock finds that same lock and not a new one.
		if (lock != null && !lock.isLocked()) {
			LOCKS.remove(conn);
		}
	}
}
