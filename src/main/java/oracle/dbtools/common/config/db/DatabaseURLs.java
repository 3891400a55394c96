package oracle.dbtools.common.config.db;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/** Access to the database service URL renderer.
 */
@Provides
public class DatabaseURLs {

  /** Returns a new {@link DatabaseURL.Builder}
   * 
   * @return new {@link DatabaseURL.Builder}
   */
  public DatabaseURL.Builder builder() {
    // Each call returns a new builder; nothing is shared between callers.
    return DatabaseURL.builder();
  }

  /** Given a {@link Configuration}, return a string-ified representation of the database url.
   * 
   * @param conf {@link Configuration}
   * @return string-ified {@link DatabaseURL}
   */
  public String getURL(Configuration conf) {
    // The returned text is whatever DatabaseURL's toString renders for this configuration.
    DatabaseURL url = DatabaseURL.from(conf);
    return url.toString();
  }

  /** Construct a new {@link DatabaseURLs}.
   */
  @Inject
  public DatabaseURLs() {
  }
}
