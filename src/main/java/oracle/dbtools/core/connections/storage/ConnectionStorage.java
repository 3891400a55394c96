/*
 * Manages the on-disk store of connections: one subdirectory per connection, recognised by its
 * dbtools.properties. One process-wide instance is created when instance() is first called, at the
 * home folder's connections path. If that directory cannot be made, the instance keeps only the
 * error text and store is null. In that state listing returns empty, loading returns null, and
 * every write method throws with that text. Reads go through
 * ConnectionDefinition.createConnectionDefinition, writes go through storeObject, and new
 * directories and files are created with secure permissions.
 */
package oracle.dbtools.core.connections.storage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import oracle.dbtools.connections.api.Connections;
import oracle.dbtools.core.collections.ConfigurationProperties;
import oracle.dbtools.core.connections.ConnectionsResources;
import oracle.dbtools.core.connections.util.ConnectionManagementUtil;
import oracle.dbtools.core.io.file.HomeFolder;
import oracle.dbtools.core.io.file.StandardAccessPermissions;


/**
 * Connection storage management.
 */
public final class ConnectionStorage {
	static final Logger LOGGER = Logger.getLogger(ConnectionStorage.class.getName());
	private static final String STORE_DIRECTORY_NAME = "connections";
	private static final String CONFIG_DIRECTORY_WINDOWS = "DBTools";
	/**
	 * Exactly one of store and errorState is non-null, set by the two constructors.
	 */
	final java.nio.file.Path store;
	private final String errorState;

	private ConnectionStorage(Path store) {
		this.store = store;
		this.errorState = null;
	}

	private ConnectionStorage(Throwable errorState) {
		this.store = null;
		this.errorState = errorState.toString();
	}

	/**
	 * Holder's static initializer runs on first access, so the store is created lazily and once,
	 * guarded by class initialization.
	 */
	public static ConnectionStorage instance() {
		return Holder.INSTANCE;
	}

	private static Path getConnectionStorageDirectory() {
		return HomeFolder.ofSystem().connectionsPath();
	}

	/**
	 * Resolves oldRoot/DBTools/connections and returns null when oldRoot is null, the path equals
	 * the current store path, or it is not a directory.
	 */
	public static ConnectionStorage getPriorStorage(Path oldRoot) {
		ConnectionStorage storage = null;
		Path store = null;
		if (oldRoot != null) {
			Path config = oldRoot.resolve(CONFIG_DIRECTORY_WINDOWS);
			store = config.resolve(STORE_DIRECTORY_NAME) ;
		}
		if (store != null
				&& store.compareTo(ConnectionStorage.getConnectionStorageDirectory()) != 0
				&& Files.isDirectory(store)) {
			storage = createConnectionStorage(store);
		}
		return storage;
	}




	/**
	 * Ensures the path exists as a directory, will attempt to create it if it doesn't exist.
	 * @param path containing the path to verify
	 * @throws StoreException
	 */
	private static void verifyAndCreateDirectory(Path path) throws StoreException {
		if (!Files.exists(path)) {
			try {
				StandardAccessPermissions.SECURE_FOLDER.create(path);
			} catch (IOException e) {
				throw new StoreException(ConnectionsResources.getString("ERROR_CREATING_DIRECTORY"),e );
			}
		} else if (!Files.isDirectory(path)) {
			// Directory path provided isn't a correct path
			throw new StoreException(ConnectionsResources.format("ERROR_BAD_PATH", path));
		}
	}

	/**
	 * Create a ConnectionStorage for the given directory
	 * @param store
	 * @return
	 */
	private static ConnectionStorage createConnectionStorage(Path store) {
		ConnectionStorage storage;
		try {
			verifyAndCreateDirectory(store);
			storage = new ConnectionStorage(store);
		} catch (StoreException e) {
			Throwable cause = e.getCause();
			storage = new ConnectionStorage(cause != null ? cause : e);
		}
		return storage;
	}

	/**
	 * Callback for each file duplicateConnection fails to copy, letting the copy continue.
	 */
	interface CopyErrorHandler {
		void handleCopyError(IOException ex);

	}
	/**
	 * Writes data to a stream that storeObject opens and closes.
	 */
	public interface StoreAction<T> {
		void store(T data, OutputStream out) throws IOException;
	}

	/**
	 * Thrown by write operations on an error-state store, carrying the saved errorState text.
	 */
	private static class UnsupportedStorageOperation extends StoreException {
		private UnsupportedStorageOperation(String msg) {
			super(msg);
		}

		static UnsupportedStorageOperation create(String msg) {
			return new UnsupportedStorageOperation(msg);
		}
	}

	public static final class Holder {
		private static final ConnectionStorage INSTANCE;
		static {
			java.nio.file.Path store = getConnectionStorageDirectory();
			INSTANCE = ConnectionStorage.createConnectionStorage(store);
		}
	}

	/**
	 * Only directories holding dbtools.properties count as connections.
	 */
	private static boolean hasPropertiesFile(Path dir) {
		return Files.exists(dir.resolve(ConnectionDefinition.DBTOOLS_PROPERTIES));
	}

	/**
	 * An IOException during the check counts as failure and is logged.
	 */
	private static boolean validatePermissions(Path dir) {
		try {
			return StandardAccessPermissions.SECURE_FOLDER.verify(dir);
		} catch (IOException ex) {
			LOGGER.log(Level.SEVERE,
					ConnectionsResources.format("ERROR_FILE_PERMISSIONS_CHECK",dir));
			return false;
		}
	}

	/**
	 * Missing, non-regular or unreadable files yield empty properties; read errors are logged, not
	 * thrown, so callers detect absence with isEmpty.
	 */
	static ConfigurationProperties loadProperties(Path file) {
		LOGGER.finer(
				ConnectionsResources.format("STORAGE_LOADFILE_MESSAGE", file));
		if (Files.isRegularFile(file)) {
			try(InputStream is = Files.newInputStream(file)) {
				return ConfigurationProperties.read(is);
			} catch (IOException ex) {
				LOGGER.log(Level.WARNING,
						ConnectionsResources.format("ERROR_STORAGE_FILEREAD",file), ex);
			}
		}
		return ConfigurationProperties.empty();
	}

	/**
	 * Returns a list of all the connections in this connection store.
	 *
	 * @return
	 */
	public List<String> listConnectionDirectories() {
		if (store == null) {
			return Collections.emptyList();
		}
		List<String> conns = new ArrayList<>();
		// Depth 1 also yields the store root itself, which is listed only if it holds
		// dbtools.properties; names are raw directory names.
		try (Stream<Path> dirs = Files.find(store, 1, (p, attrs) -> attrs.isDirectory())) {
			dirs.filter(ConnectionStorage::hasPropertiesFile)
				.forEach(dir -> conns.add(dir.getFileName().toString()));
		} catch (IOException ex) {
			LOGGER.log(Level.SEVERE,
					ConnectionsResources.format("ERROR_STORAGE_DIRECTORY_PROCESSING",store), ex);
		}
		return conns;
	}

	/**
	 * Accesses the specified connection
	 *
	 * @param identifier
	 * @return
	 */
	public ConnectionDefinition loadConnection(String identifier) {
		ConnectionDefinition def = null;
		if (store != null) {
			Path dir = store.resolve(identifier);
			if (!validatePermissions(dir)) {
				// attempt to fix file permissions on directory
				try {
					configureDirectories(dir);
				} catch (IllegalArgumentException | IOException e) {
					LOGGER.log(Level.SEVERE,
							ConnectionsResources.format("ERROR_INCORRECT_FILE_PERMISSIONS",dir), e);
				}
			}
			def = ConnectionDefinition.createConnectionDefinition(dir);
		}
		return def;
	}

	/**
	 * Secures the folder, then recurses into subdirectories and secures each file; the first
	 * IOException stops the walk.
	 */
	private static void configureDirectories(final Path folder) throws IOException {
		StandardAccessPermissions.SECURE_FOLDER.configure(folder);
		try {
			try (final DirectoryStream<Path> files = Files.newDirectoryStream(folder)) {
				files.forEach(file -> {
					try {
						if (Files.isDirectory(file)) {
							configureDirectories(file);
						} else {
							StandardAccessPermissions.SECURE_FILE.configure(file);
						}
					} catch (IOException e) {
						// forEach's lambda cannot throw checked exceptions, so the error is
						// wrapped here and unwrapped below.
						throw new UncheckedIOException(e);
					}
				});
			} catch (UncheckedIOException e) {
				throw e.getCause();
			}
		} catch (IOException e) {
			throw e;
		}
	}

	/**
	 * The destination must not exist. Files.walk visits origin first, and relativizing it gives an
	 * empty path, which maps to dest, already created and accepted again. Pre-order traversal
	 * creates parent directories before their files. Copy errors go to the handler; errors from
	 * the walk itself propagate after dest was created.
	 */
	Path duplicateConnection(Connections.Identifier identifier, Connections.Identifier newIdentifier, CopyErrorHandler errorHandler) throws IOException {
		if (store == null) {
			throw UnsupportedStorageOperation.create(errorState);
		}
		Path origin = resolvePath(identifier);
		Path dest = resolvePath(newIdentifier);
		if (Files.exists(dest)) {
			throw new StoreException(ConnectionsResources.format("ERROR_STORAGE_DIRECTORY_EXISTS", dest));
		}

		verifyAndCreateDirectory(dest);
		try (Stream<Path> s = Files.walk(origin)) {
			s.forEach(p -> {
				Path rel = origin.relativize(p);
				Path destFile = dest.resolve(rel);
				try {
					if (Files.isDirectory(p)) {
						verifyAndCreateDirectory(destFile);
					} else {
						Files.copy(p, destFile, StandardCopyOption.COPY_ATTRIBUTES);
					}
				} catch (IOException ex) {
					errorHandler.handleCopyError(ex);
				}
			});
		}
		return dest;
	}


	/**
	 * Resolves the path under the store, makes sure its parent directory exists, and opens the
	 * file for writing, truncating any old content.
	 */
	public OutputStream resolve(final Path relativePath) throws IOException {
		if (store == null) {
			throw UnsupportedStorageOperation.create(errorState);
		}
		Path resolvedPath = store.resolve(relativePath);
		Path connDir = resolvedPath.getParent();
		verifyAndCreateDirectory(connDir);
		return Files.newOutputStream(resolvedPath);
	}

	/**
	 * Creates the connection directory if needed; any IOException, including one from the action,
	 * becomes a StoreException naming the file.
	 */
	public <T> void storeObject(Connections.Identifier identifier, String filename, T data, StoreAction<T> action) throws StoreException {
		if (store == null) {
			throw UnsupportedStorageOperation.create(errorState);
		}
		Path conndir = resolvePath(identifier);
		verifyAndCreateDirectory(conndir);
		try(OutputStream out = outputStream(conndir.resolve(filename))) {
			action.store(data, out);
		} catch (IOException ex) {
			throw new StoreException(
					ConnectionsResources.format("ERROR_STORAGE_STORING_PROPERTIES",filename), ex);
		}
	}

	/**
	 * New files are created with SECURE_FILE permissions before being opened, so content is never
	 * written under default permissions.
	 */
	private static OutputStream outputStream(Path path) throws IOException {
		if (Files.exists(path)) {
			return Files.newOutputStream(path);
		} else {
			StandardAccessPermissions.SECURE_FILE.create(path);
			// file now exists
			return Files.newOutputStream(path);
		}
	}

	/**
	 * Maps the identifier through ConnectionManagementUtil, so the directory name may differ from
	 * the identifier's text; callers must have checked that store is non-null.
	 */
	Path resolvePath(Connections.Identifier identifier) {
		String dirName = ConnectionManagementUtil.instance().mapDirectoryName(identifier);
		return store.resolve(dirName);
	}

	/**
	 * Stores the given definition in this storage location
	 * @param def
	 * @throws StoreException
	 */
	public void storeDefinition(ConnectionDefinition def) throws StoreException {
		if (store == null) {
			throw UnsupportedStorageOperation.create(errorState);
		}
		def.write(this);
	}

	/**
	 * Creates the connection directory first, then the named subdirectory inside it.
	 */
	public void createSubdirectory(Connections.Identifier identifier, Path dirname) throws IOException {
		if (store == null) {
			throw UnsupportedStorageOperation.create(errorState);
		}
		Path conndir = resolvePath(identifier);
		verifyAndCreateDirectory(conndir);

		Path newDir = conndir.resolve(dirname);
		verifyAndCreateDirectory(newDir);
	}

}
