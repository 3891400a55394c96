package oracle.dbtools.dbapi.dba.pdb.utils;

/**
 * The conversion of datafile names given in a request, as the statement takes it after
 * FILE_NAME_CONVERT=: pairs of quoted names in parentheses, such as "('/a/', '/b/')", or NONE.
 * No conversion given (null) is NONE.
 */
public class FileNameConversion {
    private final String conversion;

    /**
     * @param conversion the conversion given, or null
     */
    public FileNameConversion(String conversion) {
        // Only a given value is trimmed: "  ('/a/', '/b/') " becomes "('/a/', '/b/')". An empty
        // string stays empty and does not become NONE.
        this.conversion = conversion == null ? "NONE" : conversion.trim();
    }

    @Override
    public String toString() {
        return conversion;
    }
}
