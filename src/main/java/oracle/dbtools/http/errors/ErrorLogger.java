/*
 * Writes one log record per failed request, at SEVERE unless the failure is recognised as a
 * maximum-sessions-exceeded condition, in which case it is lowered to WARNING. The throwable is
 * first passed through a shared ServletResponseExceptionMapper, and the mapped form is both logged
 * and inspected for that condition. Each record carries the request tracing context, its ECID and
 * the tenant when one is present. The wrapped pipe is also handed out through log() so that
 * error-page rendering writes to the same destination.
 */
package oracle.dbtools.http.errors;

import java.sql.SQLException;
import java.util.logging.Level;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.errors.ServiceUnavailableTrait;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogPipe;
import oracle.dbtools.plugin.api.logging.Log;

public class ErrorLogger {
  private final LogPipe log;

  public ErrorLogger(LogPipe log) {
    this.log = log;
  }

  public Log log() {
    return log;
  }

  /** Logs the error from {@link RequestTracingContext} */
  public void log(RequestTracingContext tracingContext, Throwable t) {
    // Mapping happens first so that the level check below and the recorded throwable both see the
    // same mapped exception.
    Throwable error = ERROR_MAPPER.mapError(t);

    LogMessage.Builder lr = LogMessage.severe()
            .request(tracingContext)
            .ecid(tracingContext.ecid())
            .thrown(error);
    // The tenant is set only when the context has one; otherwise the record has no tenant.
    tracingContext.tenant().ifPresent(lr::tenant);

    if (isMaxSessionsExceeded(error)) {
      // Changing the level after the builder is filled works because nothing is emitted until
      // log.log is called.
      lr.level(Level.WARNING);
    }
    log.log(lr);
  }

  /**
   * Only three shapes match, and for each only the immediate cause is examined, not the deeper
   * cause chain: a ServiceUnavailableException whose cause is either a ConnectionPoolException
   * with MAX_SESSIONS_EXCEEDED or a SQLException with the matching vendor code; a bare
   * ConnectionPoolException with that error; or a TooManyRequestsException whose cause is a
   * ServiceUnavailableTrait reporting it. Every other throwable, and any of these with a different
   * cause, yields false.
   */
  private boolean isMaxSessionsExceeded(Throwable t) {
    if (t instanceof ServiceUnavailableException) {
      ServiceUnavailableException e = (ServiceUnavailableException) t;
      Throwable cause = e.getCause();
      if (cause instanceof ConnectionPoolException) {
        ConnectionPoolException cpe = (ConnectionPoolException) cause;
        if (cpe.error() == ServiceUnavailableError.MAX_SESSIONS_EXCEEDED) {
          return true;
        }
      } else if (cause instanceof SQLException) {
        SQLException se = (SQLException) cause;
        int errorCode = SQLExceptions.getErrorCode(se);
        // For example, a vendor code of 18 returns true, and any other code returns false.
        return MAX_SESSIONS_EXCEEDED == errorCode;
      }
    } else if (t instanceof ConnectionPoolException) {
      ConnectionPoolException cpe = (ConnectionPoolException) t;
      if (cpe.error() == ServiceUnavailableError.MAX_SESSIONS_EXCEEDED) {
        return true;
      }
    } else if (t instanceof TooManyRequestsException) {
      Throwable cause = t.getCause();
      if (cause instanceof ServiceUnavailableTrait) {
        if (((ServiceUnavailableTrait) cause).error() == ServiceUnavailableError.MAX_SESSIONS_EXCEEDED) {
          return true;
        }
      }
    }
    return false;
  }

  private int statusCode(Throwable t) {
    if (t instanceof ServletResponseException) {
      return ((ServletResponseException) t).statusCode();
    } else {
      return 500;
    }
  }

  private String statusMessage(RequestTracingContext tracingContext, Throwable t) {
    String message = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
    String host = tracingContext.host();

    StringBuilder output = new StringBuilder(message.length() + host.length() + 8);
    String method = tracingContext.method();
    output.append(method.substring(0, Math.min(method.length(), 8)));
    output.append(' ');
    output.append(host);
    output.append(' ');
    String path = tracingContext.safePath();
    output.append(path);
    int statusCode = statusCode(t);
    output.append(' ');
    output.append(statusCode);

    output.append("\n");
    output.append(message);

    return output.toString();
  }

  /**
   * One mapper instance is shared by every ErrorLogger.
   */
  private static final ServletResponseExceptionMapper ERROR_MAPPER = new ServletResponseExceptionMapper();

  /** See {@link SQLException#getErrorCode()} */
  private static final int MAX_SESSIONS_EXCEEDED = 18;
}
