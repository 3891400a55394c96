package oracle.schema.analysis.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The prefix and the postfix that most of a list of names share, cut at a separator (underscore,
 * dot or space): "D_PRODUCT", "D_CUSTOMER" and "SALES" share the prefix "D_"; "CUST_ID",
 * "PROD_ID" share the postfix "_ID". A part counts when more than half of the names, and at least
 * two, have it; "" when there is none. Null names are left out.
 */
public class MostCommonSubStr {

    private final String mostCommonPrefix;
    private final String mostCommonPostfix;

    public MostCommonSubStr(String[] names) {
        Map<String, Integer> prefixes = new HashMap<String, Integer>();
        Map<String, Integer> postfixes = new HashMap<String, Integer>();
        int count = 0;
        for (String name : names) {
            if (name == null || name.isEmpty()) {
                continue;
            }
            // Only non-empty names count toward the majority.
            count++;
            // A prefix always ends at a separator and leaves at least one character after it:
            // "A_B_C" gives "A_" and "A_B_".
            for (int i = 0; i < name.length() - 1; i++) {
                if (isSeparator(name.charAt(i))) {
                    prefixes.merge(name.substring(0, i + 1), 1, Integer::sum);
                }
            }
            // A postfix always starts at a separator and leaves at least one character before it:
            // "A_B_C" gives "_C" and "_B_C".
            for (int i = name.length() - 1; i > 0; i--) {
                if (isSeparator(name.charAt(i))) {
                    postfixes.merge(name.substring(i), 1, Integer::sum);
                }
            }
        }
        mostCommonPrefix = best(prefixes, count);
        mostCommonPostfix = best(postfixes, count);
    }

    private static boolean isSeparator(char c) {
        return c == '_' || c == '.' || c == ' ';
    }

    private static String best(Map<String, Integer> parts, int count) {
        String best = "";
        int bestCount = 0;
        for (Map.Entry<String, Integer> part : parts.entrySet()) {
            int n = part.getValue();
            // Needs two names and a strict majority: of 4 names, a part shared by 2 fails (2*2 <=
            // 4) and one shared by 3 passes.
            if (n < 2 || n * 2 <= count) {
                continue;
            }
            // The highest count wins; an equal count goes to the longer part.
            if (n > bestCount || (n == bestCount && part.getKey().length() > best.length())) {
                best = part.getKey();
                bestCount = n;
            }
        }
        return best;
    }

    public String getMostCommonPrefix() {
        return mostCommonPrefix;
    }

    public String getMostCommonPostfix() {
        return mostCommonPostfix;
    }
}
