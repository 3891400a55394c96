package oracle.spatial.rdf.server;

/**
 * A release of the database, compared by major and minor number.
 */
public class OracleDatabaseVersion implements Comparable<OracleDatabaseVersion>
{
  public static final OracleDatabaseVersion V_19c = new OracleDatabaseVersion(19, 0);

  private final int major;
  private final int minor;

  public OracleDatabaseVersion(int major, int minor)
  {
    this.major = major;
    this.minor = minor;
  }

  /**
   * Reads a version such as "19.3.0.0.0"; missing parts count as 0.
   */
  public static OracleDatabaseVersion parse(String version)
  {
    // Only the first two parts count. "19.3.0.0.0" gives 19.3, "21" gives 21.0, and a non-numeric
    // part gives 0. A digit run too long for an int throws NumberFormatException.
    String[] parts = version.trim().split("\\.");
    int major = parts.length > 0 && parts[0].matches("\\d+") ? Integer.parseInt(parts[0]) : 0;
    int minor = parts.length > 1 && parts[1].matches("\\d+") ? Integer.parseInt(parts[1]) : 0;
    return new OracleDatabaseVersion(major, minor);
  }

  /**
   * True when this release is other or later.
   */
  public boolean isCompatible(OracleDatabaseVersion other)
  {
    return compareTo(other) >= 0;
  }

  public int compareTo(OracleDatabaseVersion o)
  {
    // Parts after the minor number are not kept, so 19.3.1 and 19.3.2 compare equal.
    return major != o.major ? Integer.compare(major, o.major) : Integer.compare(minor, o.minor);
  }

  public String toString()
  {
    return major + "." + minor;
  }
}
