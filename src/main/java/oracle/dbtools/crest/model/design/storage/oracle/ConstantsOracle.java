package oracle.dbtools.crest.model.design.storage.oracle;

/**
 * Values and checks shared by the Oracle storage objects.
 */
public class ConstantsOracle {

    public static final String YES = "YES";
    public static final String NO = "NO";

    private ConstantsOracle() {
    }

    /**
     * True for "YES" and "NO", in any case.
     */
    public static boolean checkYesNo(String value) {
        // A null value gives false, since equalsIgnoreCase returns false for null.
        return YES.equalsIgnoreCase(value) || NO.equalsIgnoreCase(value);
    }
}
