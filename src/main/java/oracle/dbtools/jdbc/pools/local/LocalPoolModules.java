package oracle.dbtools.jdbc.pools.local;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.jdbc.pools.JDBCPoolModules;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.modules.xml.XMLResourceModuleSet;

/**
 * The resource modules of a local pool: the XML resource module files in the folder
 * <code>modules</code> of the pool's folder, protected by the pool's privileges. A module that
 * can't be read is logged and left out.
 */
class LocalPoolModules implements JDBCPoolModules {

    private final XMLResourceModuleSet metadata;

    LocalPoolModules(final Log log, final XMLResourceModuleSet.Dependencies deps, final LocalPoolPrivileges privileges,
            final Path poolFolder) {
        // Every module added below is protected by the same pool privileges.
        final XMLResourceModuleSet.Builder modules = new XMLResourceModuleSet.Builder(deps).modulePrivileges(privileges);
        final Path folder = poolFolder.resolve(MODULES_FOLDER);
        // Without a modules folder no module is added, and an empty set is built.
        if (Files.isDirectory(folder)) {
            // Only *.xml files directly in the folder are read, not those in subfolders.
            try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.xml")) {
                for (final Path file : files) {
                    try (InputStream in = Files.newInputStream(file)) {
                        modules.add(in, log);
                    } catch (final IOException e) {
                        log.severe("Unable to read the resource module: " + file);
                        log.severe(e);
                    }
                }
            } catch (final IOException e) {
                // If listing the folder fails, the modules added so far are kept and the set is
                // still built.
                log.severe(e);
            }
        }
        this.metadata = modules.build();
    }

    @Override
    public XMLResourceModuleSet metadata() {
        return metadata;
    }

    @Override
    public String toString() {
        return "LocalPoolModules [" + metadata + "]";
    }

    private static final String MODULES_FOLDER = "modules";
}
