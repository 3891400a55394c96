package oracle.schema.analysis.util;

/**
 * Parses an equi-join "table1.column1=table2.column2", or two such conditions joined by " and ",
 * into parallel per-condition arrays; names keep their double quotes and any surrounding
 * whitespace.
 */
public class FastStringManipulations {
    /**
     * Removes the first line containing the given string.
     * @param src - Source String
     * @param find - Key string to match a line to find
     * @return - New String with line containing match removed
     */
    public static String findAndemoveFirstLineWith(String src, String find) {
        String target = src;
        // Only the first occurrence of find is looked at.
        int loc = src.indexOf(find);

        // remove a line with the find string if it exists
        if(loc >= 0) {
            // Get the last newline prior to the find string
            loc = src.substring(0, loc).lastIndexOf("\n");
            // Get the next newline character so we can remove from the string
            int loc2 = src.indexOf("\n", loc + 1);
            if(loc2 < 0) {
                // Remove the last line
                target = src.substring(0, Math.max(loc, 0));
            } else if(loc < 0) {
                // Remove the first line
                target = src.substring(loc2 + 1);
            } else {
                // Remove the line
                target = src.substring(0, loc) + src.substring(loc2);
            }
        }

        return target;
    }
}
