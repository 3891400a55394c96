package oracle.schema.analysis.util;

/**
 * Number tests on cell text. A number may carry a sign, grouping commas, a decimal point and an
 * exponent, as in "-1,234.5e3".
 */
public class NumberParser {

    /**
     * A grouped form needs a lead of 1 to 3 digits followed by groups of exactly three, so "1,234"
     * passes and "12,34" fails. Every part is optional, hence the extra checks in isNumeric.
     */
    private static final String NUMBER = "[+-]?(\\d{1,3}(,\\d{3})+|\\d+)?(\\.\\d*)?([eE][+-]?\\d+)?";
    private static final String LONG = "[+-]?(\\d{1,3}(,\\d{3})+|\\d+)";

    public static boolean isNumeric(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        // NUMBER alone also matches "", "+", "." and "e5". The digit test rejects those without
        // digits, and the last test rejects an exponent with no mantissa digits, such as "e5" or
        // "-.e5".
        return !v.isEmpty() && v.matches(NUMBER) && v.matches(".*\\d.*") && !v.matches("[+-]?\\.?[eE].*");
    }

    public static boolean isLong(String value) {
        if (value == null || !value.trim().matches(LONG)) {
            return false;
        }
        try {
            // Commas are removed because parseLong rejects them. A value beyond the long range,
            // such as "9,223,372,036,854,775,808", lands in the catch.
            Long.parseLong(value.trim().replace(",", ""));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Throws NumberFormatException for text that is not a number.
     */
    public static double parseDouble(String value) {
        return Double.parseDouble(value.trim().replace(",", ""));
    }
}
