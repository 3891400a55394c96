package oracle.schema.analysis.util;

/**
 * Conversions between sheet notations and values.
 */
public class ExcelTypesParsing {

    /**
     * The letters of a 0-based column number as a sheet shows them: 0 is "A", 25 "Z", 26 "AA".
     */
    public static String columnNumberToExcelString(int columnNumber) {
        StringBuilder letters = new StringBuilder();
        // Letters form a base-26 count with no zero digit, so each step shifts by one. Column 27
        // gives 28, then 'B' with 1 left, then 'A', so "AB". A negative column gives "".
        int number = columnNumber + 1;
        while (number > 0) {
            int rest = (number - 1) % 26;
            letters.insert(0, (char) ('A' + rest));
            number = (number - 1) / 26;
        }
        return letters.toString();
    }
}
