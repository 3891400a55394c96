/*
 * Adds the provider to the JVM-wide java.security.Security provider list at startup, where
 * addProvider places it last in preference order, and removes it by name at shutdown. The
 * provider-taking constructor lets another Provider instance be registered the same way.
 */
package oracle.dbtools.common.config.db;

import jakarta.inject.Inject;

import java.security.Provider;
import java.security.Security;

import oracle.dbtools.plugin.api.Lifecycle;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.security.pki.OraclePKIProvider;

/**
 * Registers the Oracle PKI security provider on startup and removes it on shutdown.
 */
@Provides
@Priority(Integer.MAX_VALUE)
public class OraclePKIRegistration implements Lifecycle {

  @Inject
  OraclePKIRegistration() {
    this(new OraclePKIProvider());
  }

  OraclePKIRegistration(Provider provider) {
    this.provider = provider;
  }

  @Override
  public void shutdown() {
    Security.removeProvider(provider.getName());
  }

  @Override
  public void startup() {
    Security.addProvider(provider);
  }

  private final Provider provider;
}
