/*
 * Static helpers that log a message, with an optional throwable, at a fixed level to the
 * java.util.logging logger of a given class. Every helper funnels into one private method.
 */
package oracle.dbtools.util;

import java.util.logging.Level;

/**
 * Static logging helpers: each message goes to the java.util.logging logger named after the
 * given class.
 */
public class Logger {

	private static void log(final Class<?> c, final Level level, final String msg, final Throwable t) {
		// A null class falls back to the logger named after this helper class, so a message is
		// never lost for lack of a class.
		final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(c == null ? Logger.class.getName() : c.getName());
		// Checking the level first skips the log call when the logger would drop the record.
		if (logger.isLoggable(level)) {
			logger.log(level, msg, t);
		}
	}

	public static void severe(final Class<?> c, final String msg) {
		log(c, Level.SEVERE, msg, null);
	}

	public static void severe(final Class<?> c, final String msg, final Throwable t) {
		log(c, Level.SEVERE, msg, t);
	}

	public static void warn(final Class<?> c, final String msg) {
		log(c, Level.WARNING, msg, null);
	}

	public static void warn(final Class<?> c, final Throwable t) {
		// Uses the throwable's own message, which may be null. A null t throws
		// NullPointerException here, before anything is logged.
		log(c, Level.WARNING, t.getMessage(), t);
	}

	public static void info(final Class<?> c, final String msg) {
		log(c, Level.INFO, msg, null);
	}

	public static void fine(final Class<?> c, final String msg) {
		log(c, Level.FINE, msg, null);
	}

	public static void fine(final Class<?> c, final String msg, final Throwable t) {
		log(c, Level.FINE, msg, t);
	}
}
