package oracle.schema.analysis.util;

import java.util.Locale;

/**
 * Distances between names of tables and columns, from 0 (the same name) to 1 (nothing alike).
 * Case, quotes and separators do not count, so "PROD_ID" and "ProdId" are at distance 0.
 */
public class WordDistance {

    private static final String[] DIMENSION_MARKS_END = { "_D", "_DIM", "_DIMENSION", "_DIMENSIONS", "_DIMS" };
    private static final String[] DIMENSION_MARKS_START = { "D_", "DIM_", "DIMENSION_" };
    private static final String[] TABLE_MARKS_END = { "_TBL", "_TAB", "_TABLE", "_DIMENSION", "_DIM", "_D" };

    /**
     * Null becomes the empty string. After upper-casing, everything but letters and digits is
     * dropped, so "prod_id" becomes "PRODID".
     */
    private static String clean(String name) {
        return name == null ? "" : name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }

    /**
     * The edit distance of the two cleaned names divided by the length of the longer one.
     */
    public static double getDist(String name1, String name2) {
        String a = clean(name1);
        String b = clean(name2);
        // Two empty names count as equal and one empty name as wholly different. Either way the
        // division below never sees a zero length.
        if (a.isEmpty() && b.isEmpty()) {
            return 0.0;
        }
        if (a.isEmpty() || b.isEmpty()) {
            return 1.0;
        }
        // Two rows of the edit-distance table are enough. After each swap, previous holds the
        // latest row, so the result is read from previous, not current.
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        // Example: "PROD_ID" and "PRODUCT_ID" clean to PRODID and PRODUCTID. They are three
        // insertions apart, giving 3 / 9 ≈ 0.33.
        return ((double) previous[b.length()]) / Math.max(a.length(), b.length());
    }

    /**
     * The better of two readings of a foreign key column: as the name of the key column
     * (CUST_ID against CUST_ID), or as the name of the key's table followed by the last word of
     * the key column (PRODUCT_ID against table PRODUCT, column ID; PRODUCT_WID against W_PRODUCT_D,
     * column ROW_WID, when both tables start with W_). The tables lose their common prefix and
     * their dimension ending first.
     */
    public static double getbestOfTwoDist(String fkColumn, String pkColumn, String fkTable, String pkTable) {
        double columnDist = getDist(fkColumn, pkColumn);
        if (pkTable == null || pkTable.isEmpty()) {
            return columnDist;
        }
        String table = pkTable.replace("\"", "");
        if (fkTable != null && !fkTable.isEmpty()) {
            String prefix = greatestCommonPrefix(fkTable.replace("\"", "").toUpperCase(Locale.ROOT),
                table.toUpperCase(Locale.ROOT));
            // The cut falls just after the last underscore of the common prefix, so only whole
            // words go. W_PROD_F against W_PRODUCT_D cuts "W_" and leaves PRODUCT_D, not "UCT_D".
            // A table name that is all prefix is kept whole.
            int cut = prefix.lastIndexOf('_') + 1;
            if (cut > 0 && cut < table.length()) {
                table = table.substring(cut);
            }
        }
        String upper = table.toUpperCase(Locale.ROOT);
        // Only the first matching ending is removed, and never the whole name.
        for (String mark : TABLE_MARKS_END) {
            if (upper.endsWith(mark) && upper.length() > mark.length()) {
                table = table.substring(0, table.length() - mark.length());
                break;
            }
        }
        String keyWord = pkColumn == null ? "" : pkColumn.replace("\"", "");
        int underscore = keyWord.lastIndexOf('_');
        if (underscore >= 0 && underscore < keyWord.length() - 1) {
            keyWord = keyWord.substring(underscore + 1);
        }
        double tableDist = getDist(fkColumn, table + "_" + keyWord);
        // A trailing S is also tried off, so table PRODUCTS still matches column PRODUCT_ID.
        String singular = table.toUpperCase(Locale.ROOT).endsWith("S") ? table.substring(0, table.length() - 1) : table;
        tableDist = Math.min(tableDist, getDist(fkColumn, singular + "_" + keyWord));
        return Math.min(columnDist, tableDist);
    }

    /**
     * The comparison is case-sensitive, and a null on either side gives "".
     */
    public static String greatestCommonPrefix(String name1, String name2) {
        if (name1 == null || name2 == null) {
            return "";
        }
        int length = Math.min(name1.length(), name2.length());
        int i = 0;
        while (i < length && name1.charAt(i) == name2.charAt(i)) {
            i++;
        }
        return name1.substring(0, i);
    }

    /**
     * True when a table name is marked as a dimension, as "PRODUCT_D", "DIM_PRODUCT" or
     * "W_PRODUCT_D".
     */
    public static boolean tableNameImplyDimension(String tableName) {
        if (tableName == null) {
            return false;
        }
        String name = tableName.replace("\"", "").toUpperCase(Locale.ROOT);
        for (String mark : DIMENSION_MARKS_END) {
            if (name.endsWith(mark)) {
                return true;
            }
        }
        for (String mark : DIMENSION_MARKS_START) {
            if (name.startsWith(mark)) {
                return true;
            }
        }
        return false;
    }
}
