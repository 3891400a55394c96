package oracle.dbtools.plugin.api.logging;

import java.util.logging.Level;

/**
 * The log that plug-ins write to. Messages and errors are logged at the
 * {@link java.util.logging.Level levels} of the Java logging framework.
 */
public interface Log {
  /**
   * Logs a message at {@link #FINE} level.
   *
   * @param msg the message
   */
  public void fine(String msg);

  /**
   * Logs an error at {@link #FINE} level.
   *
   * @param t the error
   */
  public void fine(Throwable t);

  /**
   * Logs a message at {@link #FINER} level.
   *
   * @param msg the message
   */
  public void finer(String msg);

  /**
   * Logs an error at {@link #FINER} level.
   *
   * @param t the error
   */
  public void finer(Throwable t);

  /**
   * Logs a message at {@link #FINEST} level.
   *
   * @param msg the message
   */
  public void finest(String msg);

  /**
   * Logs an error at {@link #FINEST} level.
   *
   * @param t the error
   */
  public void finest(Throwable t);

  /**
   * Logs a message at {@link #INFO} level.
   *
   * @param msg the message
   */
  public void info(String msg);

  /**
   * Logs an error at {@link #INFO} level.
   *
   * @param t the error
   */
  public void info(Throwable t);

  /**
   * Determines whether messages at a level are logged, so that costly
   * messages are only composed when needed.
   *
   * @param level the level
   *
   * @return {@code true} if messages at the level are logged
   */
  public boolean isLoggable(Level level);

  /**
   * Logs a message at {@link #SEVERE} level.
   *
   * @param msg the message
   */
  public void severe(String msg);

  /**
   * Logs an error at {@link #SEVERE} level.
   *
   * @param t the error
   */
  public void severe(Throwable t);

  /**
   * Logs a message at {@link #WARNING} level.
   *
   * @param msg the message
   */
  public void warning(String msg);

  /**
   * Logs an error at {@link #WARNING} level.
   *
   * @param t the error
   */
  public void warning(Throwable t);

  /**
   * Serious failures.
   */
  public static final Level SEVERE = Level.SEVERE;
  /**
   * Potential problems.
   */
  public static final Level WARNING = Level.WARNING;
  /**
   * Informational messages.
   */
  public static final Level INFO = Level.INFO;
  /**
   * Tracing information.
   */
  public static final Level FINE = Level.FINE;
  /**
   * Detailed tracing information.
   */
  public static final Level FINER = Level.FINER;
  /**
   * Highly detailed tracing information.
   */
  public static final Level FINEST = Level.FINEST;
}
