package oracle.dbtools.url.mapping.file;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.xml.JAXBContexts;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Reads and writes the pool-to-URL mapping file, url-mapping.xml, inside the optional
 * configuration folder.
 */
@Provides
public class PoolConfigs {
  private final Path configurationFolder;
  private final Log log;
  private final JAXBContexts xml;
  public static final String POOL_CONFIG_FILE = "url-mapping.xml";
  
  @Inject
  public PoolConfigs(Log log,
                     @Optional @Named("conf-folder") Path configurationFolder,
                     JAXBContexts xml) {
    this.log = log;
    this.configurationFolder = configurationFolder;
    this.xml = xml;
  }

  /**
   * Gets a value indicating whether there's a configuration file present on the file system.
   * 
   * @return {@code} true if the pool config file exists; {@code} false otherwise
   */
  public boolean exists() {
    // With no configuration folder there is no file to look for, so report absent rather than
    // resolve against null.
    if (this.configurationFolder == null) {
      return false;
    }
    return Files.exists(this.file());
  }
  
  /**
   * Gets the pool config file.
   * 
   * @return the path to the pool config file, or {@code} null if none could be determined
   */
  public Path file() {
    // A null result means no configuration folder was supplied.
    if (this.configurationFolder == null) {
      return null;
    }
    
    final Path poolConfigFile = this.configurationFolder.resolve(POOL_CONFIG_FILE);
    return poolConfigFile;
  }

  /**
   * Reads the pool mappings xml stream.
   * @param stream the reader supplying the xml
   * @return the pool mappings read
   * @throws IOException if an I/O exception occurs
   */
  public List<PoolMapping> read(Reader stream) throws IOException {
    try {
      // Both classes are passed so the JAXB context can bind the root element and its mapping
      // children.
      final PoolConfig mappings = this.xml.read(stream, PoolConfig.class, PoolMapping.class);
      return mappings.mappings();
    } catch (JAXBException e) {
      // JAXB failures are wrapped so callers handle a single IOException type for both parse and
      // I/O errors.
      throw new IOException(e);
    }
  }

  /**
   * Writes the given mappings into the pool configuration file.
   * @param mappings the mappings
   * @throws IOException if an I/O exception occurs
   */
  public void write(Iterable<PoolMapping> mappings) throws IOException {
    // Creates the folder on first write, so a fresh install can save mappings without setup.
    if (!Files.exists(this.configurationFolder)) {
      Files.mkdirs(this.configurationFolder);
    }
    
    try(Writer stream = Files.writer(this.file())) {
      this.write(stream, mappings);      
    }
  }

  /**
   * Returns -1 when the file is absent. On an I/O error it logs and returns the current time,
   * which is newer than any earlier reading.
   */
  long lastModified() {
    try {
      final Path file = this.file();
      return Files.exists(file) ? Files.lastModified(file) : -1L;
    } catch (IOException e) {
      log.warning(e);
      return System.currentTimeMillis();
    }
  }

  public List<PoolMapping> read() throws IOException {
    // A missing file is not an error; it yields an empty, mutable list.
    if (this.exists()) {
      try (Reader content = this.fileContent()) {
        return this.read(content);
      }
    } else {
      log.fine(POOL_CONFIG_FILE + " does not exist in: " + this.configurationFolder);
      return new ArrayList<>();
    }
  }

  
  /**
   * Writes the pool mappings xml stream.
   * @param stream the writer to write to
   * @param mappings the pool mappings
   * @throws IOException if an I/O exception occurs
   */
  void write(Writer stream, PoolMapping...mappings) throws IOException {
    // Varargs form that delegates to the Iterable overload.
    this.write(stream, Iterables.iterable(mappings));
  }

  /**
   * Writes the pool mappings xml stream.
   * @param stream the writer to write to
   * @param mappings the pool mappings
   * @throws IOException if an I/O exception occurs
   */
  void write(Writer stream, Iterable<PoolMapping> mappings) throws IOException {
    try {
      // Wraps the mappings in the same root type that read() expects, so written files round-trip.
      final PoolConfig poolConfig = new PoolConfig(mappings);
      this.xml.write(stream, poolConfig, PoolConfig.class, PoolMapping.class);      
    } catch (JAXBException e) {
      throw new IOException(e);
    }
  }

  private Reader fileContent() throws IOException {
    return Files.reader(this.file());
  }
}
