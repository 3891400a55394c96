/*
 * Indexes local pools by the host names each pool folder declares, so a request's host can be
 * matched to its pool. from scans the pools folder for directories that are pool folders and carry
 * hostnames, feeding each into a Builder that reads its Hostnames and keeps the first locator for
 * each equal Hostnames key. The constructor flattens those entries into a host-to-locator map. A
 * host claimed by two pools is removed and both pools are recorded as invalid, and the path
 * mappings are carried along unchanged.
 */
package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.conf.wallets.Wallets;
import oracle.dbtools.jdbc.pools.JDBCPoolLocator;
import oracle.dbtools.plugin.api.logging.Log;

public class LocalTenants {
  private final LocalPathMappings pathMappings;
  private final Map<String, JDBCPoolLocator> byHost;
  private final Set<JDBCPoolLocator> invalidPoolLocators;
  private final Log log;

  LocalTenants(Log log, Map<Hostnames, JDBCPoolLocator> mappings,
               LocalPathMappings pathMappings) {
    this.log = log;

    // LinkedHashMap keeps hosts in the order they were added, which follows the order of the
    // builder's entries.
    Map<String, JDBCPoolLocator> byHost = new LinkedHashMap<>();
    Set<JDBCPoolLocator> invalidPoolLocators = new HashSet<>();

    for (Map.Entry<Hostnames, JDBCPoolLocator> entry : mappings.entrySet()) {
      Hostnames hosts = entry.getKey();
      JDBCPoolLocator locator = entry.getValue();

      // Example: pool A lists x and y, then pool B lists y; B's y removes A's entry and marks A
      // and B invalid, leaving only x to A. A third pool listing y would then be stored, because
      // the key is already gone.
      for (String host : hosts.hosts()) {
        if (byHost.containsKey(host)) {
          JDBCPoolLocator existingLocator = byHost.remove(host);
          invalidPoolLocators.add(existingLocator);
          invalidPoolLocators.add(locator);

          this.log.warning("The pools named: " + locator.id() + " and " + existingLocator.id()
            + ", contain duplicated entry: " + host + " in hosnames file and will be ignored");
          continue;
        }

        byHost.put(host, locator);
      }
    }
    this.byHost = byHost;
    this.pathMappings = pathMappings;
    this.invalidPoolLocators = invalidPoolLocators;
  }

  public JDBCPoolLocator locator(String host) {
    // A null host gives null, which load treats as no tenant match.
    if (host == null) return null;

    // Only the lookup key is lowercased, so a request for Example.com finds a stored example.com.
    return this.byHost.get(host.toLowerCase());
  }

  public LocalPathMappings pathMappings() {
    return this.pathMappings;
  }

  public Set<JDBCPoolLocator> getInvalidPoolLocators() {
    return invalidPoolLocators;
  }

  @Override
  public String toString() {
    return "LocalTenants [byHost=" + byHost +"]";
  }

  static Builder builder(Log log,
      ConfigurationContext configurationContext, Wallets wallets,
      LocalResourceModules localModules) {
    return new Builder(log, configurationContext, wallets, localModules);
  }

  static LocalTenants from(LocalDependencies deps, LocalPathMappings localPathMappings) throws IOException {
    Log log = deps.log();
    Path poolsFolder = deps.poolsFolder();

    if (poolsFolder != null) {
      Builder tenantBuilder = LocalTenants.builder(
          deps.log(), deps.configurationContext(), deps.wallets(),
          deps.localModules()
      );

      // Depth 1 limits the search to the pools folder and its direct children, which are added in
      // stream order; an IOException from Files.find itself leaves this method.
      try (Stream<Path> matches = Files.find(poolsFolder, 1, LocalTenants::isTenantedPoolFolder)) {
        matches.forEachOrdered(folder -> {
          try {
            tenantBuilder.add(folder);
          }
          catch (IOException e) {
            log.warning(e);
          }
        });

        if (localPathMappings != null) {
          tenantBuilder.pathMappings(localPathMappings);
        }

        return tenantBuilder.build();
      }
    }

    // Null when no pools folder is configured; the loader wraps the result with
    // Optional.ofNullable.
    return null;
  }

  private static boolean isTenantedPoolFolder(Path entry, BasicFileAttributes attributes) {
    return attributes.isDirectory() &&
        LocalPoolLocator.isPoolFolder(entry) &&
        Hostnames.hasHostnames(entry);
  }

  static class Builder {
    private final ConfigurationContext configurationContext;
    private final LocalResourceModules localModules;
    private final Log log;
    private final Map<Hostnames, JDBCPoolLocator> mappings;
    private final Wallets wallets;
    private LocalPathMappings pathMappings;

    private Builder(Log log, 
                    ConfigurationContext configurationContext, Wallets wallets,
                    LocalResourceModules localModules) {
      this.log = log;
      this.configurationContext = configurationContext;
      this.wallets = wallets;
      this.localModules = localModules;
      this.mappings = new LinkedHashMap<>();
    }

    
    public Builder pathMappings(LocalPathMappings pathMappings) {
      this.pathMappings = pathMappings;
      return this;
    }

    public Builder add(Path poolFolder) throws IOException {
      try {
        LocalPoolLocator locator = new LocalPoolLocator(configurationContext, wallets, localModules, poolFolder);

        // A folder the locator does not treat as a pool folder is skipped without a message.
        if (!locator.isPoolFolder()) {
          return this;
        }

        Hostnames hosts = Hostnames.read(poolFolder);

        return add(hosts, locator);
      }
      catch (IOException e) {
        this.log.severe("Error while attempting to read: " + poolFolder.toAbsolutePath().toString());
        this.log.severe(e);
        return this;
      }
    }

    public Builder add(Hostnames hosts, JDBCPoolLocator locator) {
      // putIfAbsent keeps the first locator for an equal Hostnames key; a later pool with an equal
      // key is dropped here without a warning, unlike a duplicated single host in the constructor.
      this.mappings.putIfAbsent(hosts, locator);
      return this;
    }

    /**
     *
     * @return The tenants collection.
     */
    public LocalTenants build() {
      // The builder's map goes straight to the constructor, which only reads it to build its own
      // host map.
      return new LocalTenants(log, mappings, pathMappings);
    }
  }
}
