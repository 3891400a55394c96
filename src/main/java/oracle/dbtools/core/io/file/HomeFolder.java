package oracle.dbtools.core.io.file;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The folder the tools keep their files in: .dbtools in the user's home folder, or the folder the
 * system property dbtools.home names.
 */
public final class HomeFolder {

	private final Path path;

	private HomeFolder(Path path) {
		this.path = path;
	}

	public static HomeFolder ofSystem() {
		String home = System.getProperty("dbtools.home");
		// An empty dbtools.home counts as unset. The folder is neither checked nor created here.
		return new HomeFolder(home != null && !home.isEmpty() ? Paths.get(home) : Paths.get(System.getProperty("user.home"), ".dbtools"));
	}

	/**
	 * The folder of the stored connections.
	 */
	public Path connectionsPath() {
		return path.resolve("connections");
	}
}
