package oracle.dbtools.common.install;

/**
 * Compares the product's version numbers, written
 * {@code YEAR.QUARTER.PATCH.JULIANDAY.HOURMINUTE}.
 */
public final class VersionFormat {

    private VersionFormat() {
    }

    /**
     * The release form of a version: its parts up to the Julian day of the build, without the
     * time of day.
     *
     * @param version the version.
     * @return the release {@link VersionNumber}.
     * @throws NumberFormatException if the version is not a version number.
     */
    public static VersionNumber getReleaseFormat(final String version) {
        // For example, 24.1.0.100.1230 gives 24.1.0.100.
        return VersionNumber.parse(version).truncate(RELEASE_PARTS);
    }

    /**
     * Whether one version is earlier than another.
     *
     * @param version the version.
     * @param other   the version compared with.
     * @return true if version is earlier than other.
     * @throws NumberFormatException if either is not a version number.
     */
    public static boolean isEarlierVersion(final String version, final String other) {
        // Missing parts count as 0, so 24.1 is not earlier than 24.1.0.
        return VersionNumber.parse(version).compareTo(VersionNumber.parse(other)) < 0;
    }

    /**
     * YEAR, QUARTER, PATCH and JULIANDAY.
     */
    private static final int RELEASE_PARTS = 4;
}
