/*
 * Copies connection directories from a prior connection storage into the current one, renaming
 * connections whose names already exist there. migrateConnections finds the prior storage and,
 * when there is one, builds a migrator through the builder and runs migrate. migrate reads the
 * "name" property of each connection's dbtools.properties in both stores, then hands each named
 * origin connection to migrateConnection. That method picks a target directory, copies the tree
 * recursively, deletes the partial copy if copying fails, and rewrites the name in the copy when a
 * rename was chosen. The builder must set origin, destination and logger before build, because the
 * migration methods use all three.
 */
package oracle.dbtools.core.connections.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import oracle.dbtools.connections.api.Connections;
import oracle.dbtools.core.collections.ConfigurationProperties;
import oracle.dbtools.core.connections.ConnectionIdentifiers;
import oracle.dbtools.core.connections.ConnectionsResources;
import oracle.dbtools.core.io.file.StandardAccessPermissions;
import oracle.dbtools.core.util.MessageLogger;

public class StorageMigrator {
    /**
     * Mutable holder for the three collaborators; build passes it to the private constructor,
     * which copies them into final fields.
     */
    static class Builder {

        private ConnectionStorage origin;
        private ConnectionStorage destination;
        private MessageLogger logger;

        Builder origin(final ConnectionStorage origin) {
            this.origin = origin;
            return this;
        }

        Builder destination(final ConnectionStorage destination) {
            this.destination = destination;
            return this;
        }

        Builder logger(final MessageLogger logger) {
            this.logger = logger;
            return this;
        }

        public StorageMigrator build() {
            return new StorageMigrator(this);
        }

    }

    static Builder builder() {
        return new Builder();
    }

    /**
     * Does nothing when getPriorStorage returns null; the destination is always
     * ConnectionStorage.instance().
     */
    public static void migrateConnections(final Path oldRoot, final MessageLogger logger) {
        final ConnectionStorage old = ConnectionStorage.getPriorStorage(oldRoot);
        final ConnectionStorage destination = ConnectionStorage.instance();
        if (old != null) {
            final StorageMigrator migrator = StorageMigrator.builder().logger(logger).origin(old).destination(destination).build();
            migrator.migrate();
        }
    }

    private final ConnectionStorage origin;
    private final ConnectionStorage destination;
    private final MessageLogger logger;

    private StorageMigrator(final Builder builder) {
        origin = builder.origin;
        destination = builder.destination;
        logger = builder.logger;
    }

    /**
     * Destination names are collected once, before any copying, and migrateConnection only reads
     * the set. Names copied during this run are never added, so two origin connections with the
     * same name are each checked only against names that existed beforehand.
     */
    void migrate() {
        final List<String> oldConnections = origin.listConnectionDirectories();
        if (oldConnections.size() > 0) {
            final Set<String> destConnections = new HashSet<>(destination.listConnectionDirectories());
            final Set<String> connNames = new HashSet<>();
            destConnections.forEach(id -> {
                final String connName = getConnectionName(destination, id);
                connNames.add(connName);
            });
            oldConnections.forEach(id -> {
                final String oldName = getConnectionName(origin, id);
                // Origin directories without a name property result are not migrated.
                if (oldName != null) {
                    migrateConnection(id, oldName, connNames);
                }
            });
        }
    }

    /**
     * The name comes from the "name" property of dbtools.properties in directory id under the
     * store's root path.
     */
    private String getConnectionName(final ConnectionStorage store, final String id) {
        String connName = null;
        final Path dir = store.store.resolve(id);
        if(dir!=null) {
            final Path dbTools = dir.resolve("dbtools.properties");
            ConfigurationProperties dbToolsProps = ConnectionStorage.loadProperties(dbTools);
            connName = dbToolsProps.getProperty("name");
        }
        return connName;
    }

    /**
     * Rename example: if "HR" already exists in the destination, the copy is named "HR-migrated".
     * If "HR-migrated" also exists, the connection counts as already migrated and is skipped. The
     * directory is renamed only when its id equals the connection name; otherwise the original id
     * is kept.
     */
    private void migrateConnection(final String dir, final String connName, final Set<String> names) {
        logger.logUserMessage(ConnectionsResources.format("MIGRATION_PROGRESS", connName));
        String migratedDir = dir;
        String migratedName = connName;
        boolean rename = false;
        if (names.contains(connName)) {
            rename = true;
            migratedName = connName + "-migrated";
            if (names.contains(migratedName)) {
                // skip migrating connection as it has already been migrated to new storage
                logger.logUserMessage(ConnectionsResources.format("MIGRATION_ALREADY_MIGRATED", connName));
                return;
            } else {
                logger.logUserMessage(ConnectionsResources.format("MIGRATION_RENAMING", connName, migratedName));
                if(Objects.equals(dir,connName))
                    migratedDir = migratedName;
            }
        }
        final Connections.Identifier id = ConnectionIdentifiers.createIdentifier(migratedDir);
        Path destDir = destination.resolvePath(id);
        // avoid overwriting an existing directory in the new storage
        if (Files.exists(destDir)) {
            destDir = destination.resolvePath(ConnectionIdentifiers.createUniqueIdentifier());
        }
        try {
            // On failure, the partly copied tree at destDir is removed. If that cleanup also
            // fails, the logged error is the original copy exception.
            copyDirectory(origin.store.resolve(dir), destDir);
        } catch (final IOException ex) {
            // clean up connection directory
            // log warning
            logger.logUserMessage(ConnectionsResources.format("ERROR_MIGRATION_FAILED", migratedName));
            try {
                // Deletes files first and each directory after its contents, because a directory
                // must be empty before it can be deleted. An error while listing a directory is
                // rethrown, which ends the walk.
                Files.walkFileTree(destDir, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }
                    @Override
                    public FileVisitResult postVisitDirectory(final Path dir, final IOException e) throws IOException {
                        if (e == null) {
                            Files.delete(dir);
                            return FileVisitResult.CONTINUE;
                        }
                        throw e;
                    }
                });
            } catch (final IOException e) {
                logger.logError(ex.getLocalizedMessage(), ex);
            }
        }

        // rename Connection
        if(rename) {
            // Only the copied dbtools.properties is rewritten with the new name; the origin file
            // is left unchanged.
            final Path dbTools = destDir.resolve("dbtools.properties");
            ConfigurationProperties dbToolsProps = ConnectionStorage.loadProperties(dbTools);
            dbToolsProps = dbToolsProps.withProperty("name", migratedName);
            try (OutputStream os = Files.newOutputStream(dbTools)) {
                ConnectionDefinition.outputProperties(dbToolsProps, os);
            } catch (IOException ex) {
                logger.logError(ex.getLocalizedMessage(), ex);
            }
        }
    }

    private void copyDirectory(final Path sourceDir, final Path destDir) throws IOException {
        // The destination folder is created with SECURE_FOLDER permissions before any child is
        // copied, and each subdirectory is handled by recursion.
        StandardAccessPermissions.SECURE_FOLDER.create(destDir);
        try (Stream<Path> stream = Files.list(sourceDir)) {
            stream.forEach(p -> {
                try {
                    final Path relative = sourceDir.relativize(p);
                    final Path child = destDir.resolve(relative);
                    if (Files.isDirectory(p)) {
                        copyDirectory(p, child);
                    } else {
                        copyFile(p, child);
                    }
                } catch (final IOException ioEx) {
                    // The forEach lambda cannot throw the checked IOException, so it is wrapped
                    // here and unwrapped below, giving callers the original IOException.
                    throw AbortException.of(ioEx);
                }
            });
        } catch (final AbortException ex) {
            throw (IOException) ex.getCause();
        }
    }

    private void copyFile(final Path sourceFile, final Path dest) throws IOException {
        // With no copy options, Files.copy fails if the target file already exists.
        Files.copy(sourceFile, dest);
    }

    /**
     * AbortException is only built from an IOException, which is why the cast of its cause in
     * copyDirectory holds.
     */
    private static class AbortException extends RuntimeException {

        static AbortException of(final IOException t) {
            return new AbortException(t);
        }

        private AbortException(final Throwable t) {
            super(t);
        }
    }

}
