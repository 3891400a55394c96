package oracle.dbtools.rest.versioning;

/**
 * The versions of the versioned APIs of the program.
 */
public abstract class StaticAPIVersions {

	private StaticAPIVersions() {
	}

	/**
	 * @return the registry of the versions, the same instance each time
	 */
	public static APIVersions instance() {
		return INSTANCE;
	}

	/**
	 * Built once when the class is initialized and shared by every caller.
	 */
	private static final APIVersions INSTANCE = new APIVersionsImpl();
}
