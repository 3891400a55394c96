/*
 * Signals that the HTTP entity version found for a pool differs from the expected one, carrying
 * both versions and the pool configuration. The translatable message is built once at construction
 * from the pool name and the two versions, and duplicate rebuilds an equivalent instance from the
 * stored fields.
 */
package oracle.dbtools.common.jdbc;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.headers.HttpEntityVersion;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.Translatable;

public class HttpEntityVersionMismatchException extends ConnectionPoolException implements HasConfiguration {
  HttpEntityVersion expectedVersion;
  HttpEntityVersion foundVersion;
  private final Configuration conf;

  HttpEntityVersionMismatchException(DataSourceIdentifier id, Configuration conf, HttpEntityVersion foundVersion,
      HttpEntityVersion expectedVersion) {
    // msg is static because it runs inside the super call, before the fields below are assigned.
    super(ServiceUnavailableError.HTTP_ENTITY_VERSION_MISMATCH, id, msg(id, foundVersion, expectedVersion));
    this.conf = conf;
    this.foundVersion = foundVersion;
    this.expectedVersion = expectedVersion;
  }

  @Override
  public Configuration conf() {
    return conf;
  }

  @Override
  public ConnectionPoolException duplicate() {
    // The copy gets a freshly built message and no cause, since the constructor takes none.
    return new HttpEntityVersionMismatchException(super.id(), conf, foundVersion, expectedVersion);
  }

  private static Translatable msg(DataSourceIdentifier id, HttpEntityVersion foundVersion,
      HttpEntityVersion expectedVersion) {
    // The pool name comes from the pool type's naming of id.pool(), not from the identifier's
    // toString.
    String poolName = id.poolType().poolName(id.pool());
    return new TranslatableMessage(DbCommonMessages.class, "HTTP_ENTITY_VERSION_MISMATCH", "",
        new Object[] { poolName, foundVersion, expectedVersion });
  }

  private static final long serialVersionUID = -7076161476061361064L;

}
