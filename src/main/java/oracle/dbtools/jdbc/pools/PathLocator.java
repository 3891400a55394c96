/*
 * Declares one accessor that returns a pool folder as a Path.
 */
package oracle.dbtools.jdbc.pools;

import java.nio.file.Path;

public interface PathLocator {

	Path getPoolFolder();

}
