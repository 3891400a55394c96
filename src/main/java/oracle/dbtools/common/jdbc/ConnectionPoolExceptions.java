/*
 * Turns failures seen while borrowing pooled database connections into ConnectionPoolException
 * subtypes that carry the data source identifier and the pool configuration. from asks error to
 * classify the throwable, picks a concrete exception class from that category and, for the generic
 * categories, attaches a translatable message built by msg. error looks at several things in turn:
 * whether the pool is a template, the labeling phase, the SQL error code, UCP error codes nested
 * in the cause chain, and network root causes. msg repeats that classification from the same
 * arguments rather than receiving it. The other factories build exceptions without a cause, and
 * notPresentExceptions exposes the classes that retrying cannot cure.
 */
package oracle.dbtools.common.jdbc;

import java.sql.SQLException;
import java.util.Set;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.NetExceptions;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.common.ucp.ConnectionLabelingException;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.ucp.UniversalConnectionPoolException;

/**
 * Translates UCP exceptions to ConnectionPoolException exceptions.
 * 
 * SQLExceptions are not understandable outside the DB world, but when a service
 * is missing or badly configured it helps if exceptions are related back to the
 * configuration information the users sees.
 * 
 * So we translate various SQLExceptions into ConnectionPoolExceptions that
 * include the configuration information of the pool.
 */
public abstract class ConnectionPoolExceptions {
  /**
   * The private constructor and the abstract modifier together leave the class as a holder of
   * static factories only.
   */
  private ConnectionPoolExceptions() {

  }

  public static ConfigurationDoesNotExistException configurationDoesNotExist(DataSourceIdentifier id) {
    return new ConfigurationDoesNotExistException(id);
  }

  public static ContainerDoesNotExistException containerDoesNotExist(DataSourceIdentifier id,
      Configuration poolConfiguration) {
    // Built with a null cause, unlike the from path, which passes the originating throwable.
    return new ContainerDoesNotExistException(id, null, poolConfiguration);
  }

  public static HttpEntityVersionMismatchException httpEntityVersionMismatchException(DataSourceIdentifier id,
      Configuration poolConfiguration, HttpEntityVersion foundVersion, HttpEntityVersion expectedVersion) {
    return new HttpEntityVersionMismatchException(id, poolConfiguration, foundVersion, expectedVersion);
  }

  public static MaximumRetryAttemptsReached maximumRetryAttemptsReached(DataSourceIdentifier id,
      Configuration poolConfiguration) {
    return new MaximumRetryAttemptsReached(id, poolConfiguration);
  }

  /**
   * The category decides the exception type. The first three categories get dedicated exceptions
   * that build their own messages, so msg is only used by the last two branches. For example, a
   * SQLException with code 12514 maps to SERVICE_DOES_NOT_EXIST and yields
   * ServiceDoesNotExistException.
   */
  public static ConnectionPoolException from(DataSourceIdentifier id, Configuration conf, Throwable cause) {
    ServiceUnavailableError error = error(id, cause, conf);
    Translatable msg = msg(id, conf, cause);

    switch (error) {
    case SERVICE_DOES_NOT_EXIST:
      return new ServiceDoesNotExistException(id, cause, conf);
    case CONTAINER_DOES_NOT_EXIST:
      return new ContainerDoesNotExistException(id, cause, conf);
    case CONFIGURATION_IS_TEMPLATE:
      return new ConfigurationIsTemplateException(id, cause, conf);
    case ALL_CONNECTIONS_IN_USE:
      return new AllConnectionsInUseException(error, id, msg, cause, conf);
    default:
      return new ConnectionPoolConfigurationException(error, id, msg, cause, conf);
    }
  }

  /**
   * Delegates with a null configuration, so error can never produce CONFIGURATION_IS_TEMPLATE or
   * MISSING_WALLET_PASSWORD on this path.
   */
  public static ConnectionPoolException from(DataSourceIdentifier id, ConnectionLabelingException cause) {
    return from(id, null, cause);
  }

  /**
   * These are the list of exceptions that were issued originally by the
   * configuration information, and therefore can't be fixed by repeating the same
   * call back to the database.
   * 
   * @return a very small set of exceptions.
   */
  public static Set<Class<?>> notPresentExceptions() {
    return NOT_PRESENT_EXCEPTIONS;
  }

  /**
   * Exactly three classes, each an exception for an addressed configuration, service or container
   * that is absent.
   */
  private static final Set<Class<?>> NOT_PRESENT_EXCEPTIONS = Arrays.asSet(ConfigurationDoesNotExistException.class,
      ServiceDoesNotExistException.class, ContainerDoesNotExistException.class);

  /**
   * Starts from BAD_CONFIGURATION and refines it step by step. Later steps overwrite earlier ones,
   * so a network exception in the chain wins over everything except the template case.
   */
  public static ServiceUnavailableError error(DataSourceIdentifier id, Throwable cause, Configuration conf) {
    Throwable rootCause = cause;
    ServiceUnavailableError error = ServiceUnavailableError.BAD_CONFIGURATION;
    // A pool counts as a template when the identifier names no service but the configuration
    // supplies db.serviceNameSuffix. A null id or a null conf means it is not a template.
    boolean poolIsTemplate = id != null
        ? (id.service() == null && conf != null && conf.get("db.serviceNameSuffix") != null)
        : false;

    // The template result skips all inspection of the cause.
    if (poolIsTemplate) {
      error = ServiceUnavailableError.CONFIGURATION_IS_TEMPLATE;

    } else {
      // For labeling failures the phase gives a first value and the wrapped cause becomes the one
      // whose SQL code is checked below. Any other phase leaves BAD_CONFIGURATION.
      if (cause instanceof ConnectionLabelingException) {
        rootCause = cause.getCause();
        switch (((ConnectionLabelingException) cause).phase()) {
        case SET_CONTAINER:
          error = ServiceUnavailableError.SET_CONTAINER_FAILED;
          break;
        case BLACKLIST:
          error = ServiceUnavailableError.PROXY_FORBIDDEN;
          break;
        case PROXY_TO_SCHEMA:
          error = ServiceUnavailableError.PROXY_NOT_AUTHORIZED;
          break;
        default:
          break;
        }
      }

      // Only the SQL codes listed here change the result. Any other code keeps the value from the
      // labeling phase or the default.
      if (rootCause instanceof SQLException) {
        SQLException sqlError = (SQLException) rootCause;
        int errorCode = SQLExceptions.getErrorCode(sqlError);

        switch (errorCode) {
        case SERVICE_DOES_NOT_EXIST:
          error = ServiceUnavailableError.SERVICE_DOES_NOT_EXIST;
          break;

        case CONTAINER_DOES_NOT_EXIST:
          error = ServiceUnavailableError.CONTAINER_DOES_NOT_EXIST;
          break;

        case 28001:
          error = ServiceUnavailableError.PASSWORD_EXPIRED;
          break;

        case 28000:
          error = ServiceUnavailableError.ACCOUNT_LOCKED;
          break;

        // Keeps PROXY_NOT_AUTHORIZED when the labeling phase was PROXY_TO_SCHEMA, so code 1017
        // during proxying is reported as a proxy problem. Otherwise it becomes
        // INVALID_CREDENTIALS.
        case 1017:
          error = error == ServiceUnavailableError.PROXY_NOT_AUTHORIZED ? ServiceUnavailableError.PROXY_NOT_AUTHORIZED
              : ServiceUnavailableError.INVALID_CREDENTIALS;
          break;

        case 29:
          // Only applies when the direct cause is a UCP exception. The search then walks the whole
          // chain, and the codes are tested in the order 45060, 45067, 45064, so the first one
          // present wins. If none match, the earlier value is kept.
          if (sqlError.getCause() instanceof UniversalConnectionPoolException) {

            if (hasUniversalConnectionPoolExceptionRootCauseErrorCode(sqlError, 45060)) {
              error = ServiceUnavailableError.POOL_INVALID_LIFE_CYCLE_STATE;

            } else if (hasUniversalConnectionPoolExceptionRootCauseErrorCode(sqlError, 45067)) {
              error = ServiceUnavailableError.SERVICE_DOES_NOT_EXIST;

            } else if (hasUniversalConnectionPoolExceptionRootCauseErrorCode(sqlError, 45064)) {
              error = ServiceUnavailableError.ALL_CONNECTIONS_IN_USE;
            }

          }
          break;

        case 28150:
          error = ServiceUnavailableError.PROXY_NOT_AUTHORIZED;
          break;

        case 18:
          error = ServiceUnavailableError.MAX_SESSIONS_EXCEEDED;
          break;

        case 12529:
          error = ServiceUnavailableError.CMAN_REFUSED_BASED_ON_FILTERING_RULES;
          break;

        case 12506:
          error = ServiceUnavailableError.CMAN_REFUSED_BASED_ON_SERVICE_ACL_FILTERING;
          break;

        case MISSING_PASSWORD:
          error = ServiceUnavailableError.MISSING_PASSWORD;
          // conf.use.wallet defaults to "false" when unset, so the wallet variant needs the
          // setting to parse as true.
          if (conf != null && PrimitiveTypes.valueOf(conf.get("conf.use.wallet", "false"), Boolean.class)) {
            error = ServiceUnavailableError.MISSING_WALLET_PASSWORD;
          }
          break;

        case 12523:
          error = ServiceUnavailableError.TNS_LISTENER_COULD_NOT_FIND_INSTANCE_FOR_CLIENT_CONNECTION;
          break;

        default:
          break;

        }
      }
      // A RuntimeException root cause cannot have gone through the SQL switch, so this only
      // replaces the default or the labeling-phase value.
      if (rootCause instanceof RuntimeException) {
        error = ServiceUnavailableError.UNEXPECTED_POOL_ERROR;
      }

      // Checked on the original cause rather than the unwrapped one, and applied last, so a
      // network exception anywhere it detects decides the result.
      if (NetExceptions.hasNetExceptionRootCause(cause)) {
        error = ServiceUnavailableError.ORACLE_NET_NS_NETEXCEPTION;
      }
    }

    return error;
  }

  /**
   * Recursive search down getCause that tests the starting throwable itself first. It returns
   * false once a throwable without a cause is reached.
   */
  private static boolean hasUniversalConnectionPoolExceptionRootCauseErrorCode(Throwable throwable, int errorCode) {
    if (throwable instanceof UniversalConnectionPoolException) {
      int ucpErrorCode = ((UniversalConnectionPoolException) throwable).getErrorCode();
      if (ucpErrorCode == errorCode) {
        return true;
      }
    }
    Throwable cause = throwable.getCause();
    if (cause == null) {
      return false;
    }
    return hasUniversalConnectionPoolExceptionRootCauseErrorCode(cause, errorCode);
  }

  /**
   * Recomputes the category with error, then picks a message key and its arguments. Messages quote
   * either the pool name, schema, container or service, or the whole id together with the cause's
   * text.
   */
  private static Translatable msg(DataSourceIdentifier id, Configuration conf, Throwable cause) {
    ServiceUnavailableError error = error(id, cause, conf);
    // id is dereferenced here without the null check used in error, so a non-null identifier is a
    // precondition.
    String poolName = id.poolIdentifier().toString();
    String schemaName = id.schema();
    String containerName = id.container();
    String serviceName = id.service();

    switch (error) {
    case SERVICE_DOES_NOT_EXIST:
      return new TranslatableMessage(DbCommonMessages.class, "SERVICE_DOES_NOT_EXIST", "",
          new Object[] { serviceName });

    case CONTAINER_DOES_NOT_EXIST:
      return new TranslatableMessage(DbCommonMessages.class, "CONTAINER_DOES_NOT_EXIST", "",
          new Object[] { containerName });

    case ALL_CONNECTIONS_IN_USE:
      return new TranslatableMessage(DbCommonMessages.class, "ALL_CONNECTIONS_IN_USE", "",
          new Object[] { poolName });

    case INVALID_CREDENTIALS:
      return new TranslatableMessage(DbCommonMessages.class, "INVALID_CREDENTIALS", "",
          new Object[] { poolName, cause.getMessage() });

    case ACCOUNT_LOCKED:
      // For labeling failures the schema-specific key is used, and the wrapped exception's text is
      // shown instead of the wrapper's.
      if (cause instanceof ConnectionLabelingException) {
        cause = cause.getCause();
        return new TranslatableMessage(DbCommonMessages.class, "ACCOUNT_LOCKED_SCHEMA", "",
            new Object[] { poolName, cause.getMessage() });
      } else {
        return new TranslatableMessage(DbCommonMessages.class, "ACCOUNT_LOCKED", "",
            new Object[] { poolName, cause.getMessage() });
      }
    case PASSWORD_EXPIRED:
      return new TranslatableMessage(DbCommonMessages.class, "PASSWORD_EXPIRED", "",
          new Object[] { poolName, cause.getMessage() });

    case PROXY_NOT_AUTHORIZED:
      return new TranslatableMessage(DbCommonMessages.class, "PROXY_NOT_AUTHORIZED", "",
          new Object[] { poolName, schemaName });

    case PROXY_FORBIDDEN:
      return new TranslatableMessage(DbCommonMessages.class, "PROXY_BLACKLISTED", "",
          new Object[] { schemaName });

    case SET_CONTAINER_FAILED:
      Throwable rootCause = cause;
      // Unwraps one level only when a wrapped cause exists, so the text comes from the inner
      // failure where there is one.
      if ((rootCause instanceof ConnectionLabelingException) && rootCause.getCause() != null) {
        rootCause = rootCause.getCause();
      }
      return new TranslatableMessage(DbCommonMessages.class, "SET_CONTAINER_FAILED", "",
          new Object[] { containerName, rootCause.getMessage() });

    case MAX_SESSIONS_EXCEEDED:
      return new TranslatableMessage(DbCommonMessages.class, "MAX_SESSIONS_EXCEEDED", "",
          new Object[] { id });

    case MISSING_PASSWORD:
      return new TranslatableMessage(DbCommonMessages.class, "MISSING_PASSWORD", "",
          new Object[] { id });

    case MISSING_WALLET_PASSWORD:
      return new TranslatableMessage(DbCommonMessages.class, "MISSING_WALLET_PASSWORD", "",
          new Object[] { id });

    case UNEXPECTED_POOL_ERROR:
      return new TranslatableMessage(DbCommonMessages.class, "UNEXPECTED_POOL_ERROR", "",
          new Object[] { id, cause.getMessage() });

    case CMAN_REFUSED_BASED_ON_FILTERING_RULES:
      return new TranslatableMessage(DbCommonMessages.class, "CMAN_REFUSED_BASED_ON_FILTERING_RULES", "",
          new Object[] { id, cause.getMessage() });

    case CMAN_REFUSED_BASED_ON_SERVICE_ACL_FILTERING:
      return new TranslatableMessage(DbCommonMessages.class, "CMAN_REFUSED_BASED_ON_SERVICE_ACL_FILTERING", "",
          new Object[] { id, cause.getMessage() });
      
    case POOL_INVALID_LIFE_CYCLE_STATE:
      return new TranslatableMessage(DbCommonMessages.class, "POOL_INVALID_LIFE_CYCLE_STATE", "",
          new Object[] { id, cause.getMessage() });
      
    case ORACLE_NET_NS_NETEXCEPTION:
      return new TranslatableMessage(DbCommonMessages.class, "ORACLE_NET_NS_NETEXCEPTION", "",
          new Object[] { id, cause.getMessage() });
      
    case TNS_LISTENER_COULD_NOT_FIND_INSTANCE_FOR_CLIENT_CONNECTION:
      return new TranslatableMessage(DbCommonMessages.class, "TNS_LISTENER_COULD_NOT_FIND_INSTANCE_FOR_CLIENT_CONNECTION", "",
          new Object[] { id, cause.getMessage() });
      
    // BAD_CONFIGURATION and every category not listed above, including CONFIGURATION_IS_TEMPLATE,
    // end up here. The labeling wrapper is unwrapped the same way as for SET_CONTAINER_FAILED.
    default:
      if (cause instanceof ConnectionLabelingException && cause.getCause() != null) {
        cause = cause.getCause();
      }

      return new TranslatableMessage(DbCommonMessages.class, "BAD_CONFIGURATION", "",
          new Object[] { poolName, cause.getMessage() });
    }
  }

  /**
   * Public, unlike the two codes below, which only serve as case labels in error.
   */
  public static final int MISSING_PASSWORD = 1005;
  private final static int SERVICE_DOES_NOT_EXIST = 12514;
  private final static int CONTAINER_DOES_NOT_EXIST = 65011;
}
