/*
 * Reads the legacy url-mapping.xml under legacyPath, checks each pool element against the pool
 * folders under localPath/databases, and gathers a set of paths and a set of hosts for each
 * accepted pool. Only after every element is read does it write each set as a file, one value per
 * line, so a pool with several routes gets all of them in one file. Instances come from the
 * Builder, and migrate is the one operation they offer.
 */
package oracle.dbtools.installer.migrate;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.xml.JAXP;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.plugin.api.logging.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Moves the request routing of a legacy configuration ({@code url-mapping.xml}: one {@code pool}
 * element per route, naming the pool and its {@code base-path} or {@code base-url}) to the folders
 * of the migrated pools: each base path, and the path of each base URL, is written to the pool's
 * {@code paths} file, and the host of each base URL to its {@code hostnames} file. Paths are
 * relative to the context path the legacy configuration was deployed under.
 */
public class UrlMapping {
    private static final String BASE_PATH = "base-path";
    private static final String BASE_URL = "base-url";
    private static final String DATABASES_FOLDER = "databases";
    private static final String HOST_NAMES = "hostnames";
    private static final String LEGACY_URL_MAPPING_FILE = "url-mapping.xml";
    private static final String PATHS = "paths";

    private final Log log;
    private final Path legacyPath;
    private final Path localPath;
    private final String context;

    private UrlMapping(Log log, Path legacyPath, Path localPath, String context) {
        this.log = log;
        this.legacyPath = legacyPath;
        this.localPath = localPath;
        this.context = context;
    }

    /**
     * Writes the routes of the legacy configuration to the migrated pools. A route that is empty,
     * invalid, claimed twice or names a pool that was not migrated is reported and left out.
     *
     * @throws IOException if the legacy routes can't be read or the files written
     */
    public void migrate() throws IOException {
        // When there is no mapping file, the method writes nothing and throws nothing.
        Path mappingFile = legacyPath.resolve(LEGACY_URL_MAPPING_FILE);
        if (!Files.exists(mappingFile)) {
            log.fine("No legacy url mapping: " + mappingFile);
            return;
        }
        // The linked maps and sets keep the document's order, so the files list routes in the
        // order they were read. The two hash sets below are shared by every pool, so a route
        // claimed by an earlier pool is refused for any later one.
        Map<String, Set<String>> paths = new LinkedHashMap<String, Set<String>>();
        Map<String, Set<String>> hosts = new LinkedHashMap<String, Set<String>>();
        Set<String> basePaths = new HashSet<String>();
        Set<String> baseUrls = new HashSet<String>();

        NodeList pools = read(mappingFile).getElementsByTagName("pool");
        for (int i = 0; i < pools.getLength(); i++) {
            Element pool = (Element) pools.item(i);
            String name = pool.getAttribute("name");
            // base-path is tested first, so an element carrying both attributes is handled as a
            // base path and its base-url is ignored.
            if (pool.hasAttribute(BASE_PATH)) {
                String basePath = pool.getAttribute(BASE_PATH).trim();
                // The pool check comes first, so an empty path on a missing pool is reported as a
                // missing pool.
                if (!poolExists(name)) {
                    log.warning(InstallCommandLineMessages.format("MIGRATE_POOL_NOT_EXIST", name, basePath));
                } else if (basePath.isEmpty()) {
                    log.warning(InstallCommandLineMessages.format("MIGRATE_EMPTY_BASE_PATH", name));
                } else if (!basePath.startsWith("/")) {
                    log.warning(InstallCommandLineMessages.format("MIGRATE_INVALID_BASE_PATH", name, basePath));
                } else if (!basePaths.add(basePath)) {
                    log.warning(InstallCommandLineMessages.format("MIGRATE_DUPLICATE_BASE_PATH", name, basePath));
                } else {
                    add(paths, name, relative(basePath));
                }
            } else if (pool.hasAttribute(BASE_URL)) {
                String baseUrl = pool.getAttribute(BASE_URL).trim();
                // This is parsed before any check, and syntax errors become null. The empty check
                // below comes before the null check, so an empty value gets its own message.
                URI uri = uri(baseUrl);
                if (!poolExists(name)) {
                    log.warning(InstallCommandLineMessages.format("MIGRATE_NOT_EXIST_POOL_BASE_URL", name, baseUrl));
                } else if (baseUrl.isEmpty()) {
                    log.warning(InstallCommandLineMessages.format("MIGRATE_EMPTY_BASE_URL", name));
                } else if (uri == null || NullOrEmpty.nullOrEmpty(uri.getHost())) {
                    log.warning(InstallCommandLineMessages.format("MIGRATE_INVALID_BASE_URL", name, baseUrl));
                } else if (!baseUrls.add(baseUrl)) {
                    log.warning(InstallCommandLineMessages.format("MIGRATE_DUPLICATE_BASE_URL", name, baseUrl));
                } else {
                    add(hosts, name, uri.getHost());
                    // With context "/ords" and a base URL of host h1 and path "/ords/hr", h1 goes
                    // to hostnames and "hr" to paths. A URL with no path becomes "/", which is
                    // reduced to "", so only its host is written.
                    String path = relative(NullOrEmpty.nullOrEmpty(uri.getPath()) ? "/" : uri.getPath());
                    if (!path.isEmpty()) {
                        add(paths, name, path);
                    }
                }
            } else {
                log.warning(InstallCommandLineMessages.format("MIGRATE_UNSUPPORTED_TYPE", name));
            }
        }
        for (Map.Entry<String, Set<String>> entry : paths.entrySet()) {
            // Several paths for one pool are only reported; all of them are still written.
            if (entry.getValue().size() > 1) {
                log.info(InstallCommandLineMessages.format("MIGRATE_MULTIPLE_BASE_PATH", entry.getKey(),
                        String.join(", ", entry.getValue())));
            }
            write(entry.getKey(), PATHS, entry.getValue());
        }
        for (Map.Entry<String, Set<String>> entry : hosts.entrySet()) {
            write(entry.getKey(), HOST_NAMES, entry.getValue());
        }
    }

    private boolean poolExists(String name) {
        // A pool counts as migrated only when its folder exists; a null or empty name never does.
        return !NullOrEmpty.nullOrEmpty(name) && Files.isDirectory(localPath.resolve(DATABASES_FOLDER).resolve(name));
    }

    /**
     * The path without the legacy context path, and without its leading and trailing slashes.
     */
    private String relative(String path) {
        String relative = path;
        if (!NullOrEmpty.nullOrEmpty(context)) {
            // The context is accepted with or without its leading slash. A match must be the whole
            // context or end at a slash, so "/ords" is stripped from "/ords/hr" but not from
            // "/ordsx/hr".
            String prefix = context.startsWith("/") ? context : "/" + context;
            if (relative.equals(prefix) || relative.startsWith(prefix + "/")) {
                // A path equal to the context becomes "".
                relative = relative.substring(prefix.length());
            }
        }
        // Loops strip repeated slashes too, so "//hr//" becomes "hr".
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        while (relative.endsWith("/")) {
            relative = relative.substring(0, relative.length() - 1);
        }
        return relative;
    }

    private void write(String pool, String fileName, Set<String> lines) throws IOException {
        Path file = localPath.resolve(DATABASES_FOLDER).resolve(pool).resolve(fileName);
        // CREATE with TRUNCATE_EXISTING replaces a file from an earlier run rather than appending
        // to it.
        try (BufferedWriter writer = java.nio.file.Files.newBufferedWriter(file, StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            for (String line : lines) {
                writer.write(line);
                writer.newLine();
            }
        }
        log.info(InstallCommandLineMessages.format("INFO_MIGRATE_CREATE_URL_MAPPING", pool, file.toString()));
    }

    private static void add(Map<String, Set<String>> values, String pool, String value) {
        // The set is made on a pool's first value, and a repeated value within one pool is stored
        // once.
        values.computeIfAbsent(pool, name -> new LinkedHashSet<String>()).add(value);
    }

    private static URI uri(String text) {
        try {
            return new URI(text);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private static Element read(Path file) throws IOException {
        try (InputStream content = Files.inputStream(file)) {
            return JAXP.instance().documentBuilder().parse(content).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(file.toString() + ": " + e.getMessage(), e);
        }
    }

    public static Builder builder(Log log) {
        return new Builder(log);
    }

    public static class Builder {
        private final Log log;
        private Path legacyPath;
        private Path localPath;
        private String context;

        Builder(Log log) {
            this.log = log;
        }

        public Builder legacyPath(Path legacyPath) {
            this.legacyPath = legacyPath;
            return this;
        }

        public Builder localPath(Path localPath) {
            this.localPath = localPath;
            return this;
        }

        public Builder context(String context) {
            this.context = context;
            return this;
        }

        /**
         * No setting is checked here. legacyPath and localPath must be set before migrate resolves
         * against them, while a null context just skips stripping in relative.
         */
        public UrlMapping build() {
            return new UrlMapping(log, legacyPath, localPath, context);
        }
    }
}
