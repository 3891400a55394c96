package oracle.dbtools.connections.db;

/**
 * Supplies the class loader of a JDBC driver class, before any other is tried.
 */
public interface DatabaseProviderClassLoaderFactory {

	/**
	 * The class loader that loads the driver class, or null to let the others be tried.
	 */
	ClassLoader getClassLoader(String driverClass);
}
