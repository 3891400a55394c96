/*
 * Exposes the url-mapping.xml pool configuration to the configuration serializer.
 * retrieveConfiguration copies the file into a zip entry, but only when the file exists.
 * startUpdate returns an updater that accepts a resource with that same name: it parses the
 * incoming stream into pool mappings and writes them through PoolConfigs. When the update
 * finishes, the updater calls clear on TenantMappings.
 */
package oracle.dbtools.url.mapping.file;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.zip.ZipBuilder;
import oracle.dbtools.conf.rest.ConfigurationSerializer;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.tenant.TenantMappings;

@Provides
public class PoolConfigsSerializer implements ConfigurationSerializer {
  private final PoolConfigs poolConfigs;
  private final TenantMappings tenantMappings;

  @Inject
  public PoolConfigsSerializer(TenantMappings tenantMappings, PoolConfigs poolConfigs) {
    this.tenantMappings = tenantMappings;
    this.poolConfigs = poolConfigs;
  }
  
  @Override
  public void retrieveConfiguration(ZipBuilder zip) throws IOException {
    if (Files.exists(this.poolConfigs.file())) {
      try (final InputStream urlMappings = Files.inputStream(this.poolConfigs.file())) {
        // The entry is named with the POOL_CONFIG_FILE constant so that storeConfigurationResource
        // recognises the same name when the archive is stored again.
        zip.addEntry(PoolConfigs.POOL_CONFIG_FILE, urlMappings);        
      }
    }
  }

  @Override
  public Updater startUpdate() {
    return new PoolConfigsUpdater();
  }
  
  private class PoolConfigsUpdater implements ConfigurationSerializer.Updater {

    @Override
    public void finish() {
      tenantMappings.clear();
    }

    @Override
    public boolean removeConfigurationResource(String name) throws IOException {
      // Removal is declined for every resource name, so the pool config file is never deleted
      // through an update.
      return false;
    }

    @Override
    public boolean storeConfigurationResource(String name, InputStream content) throws IOException {
      // The name is compared ignoring case, so an entry named URL-MAPPING.XML is also accepted.
      if (PoolConfigs.POOL_CONFIG_FILE.equalsIgnoreCase(name)) {
        // The content is parsed before anything is written, so XML that cannot be read as a pool
        // config raises an IOException and leaves the existing file untouched.
        final Iterable<PoolMapping> mappings = poolConfigs.read(new InputStreamReader(content));
        poolConfigs.write(mappings);
        return true;
      } else {
        return false;        
      }
    }
  }
}
