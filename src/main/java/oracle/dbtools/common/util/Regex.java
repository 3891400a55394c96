package oracle.dbtools.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recipes for working with regular expressions.
 */
public abstract class Regex {
    private Regex() {
        /* prevent instantiation */
    }

    /**
     * Finds every match of the pattern, which has two groups, in the text.
     *
     * @return for each match, group 1 mapped to group 2, in the order found (a later match of the
     *         same group 1 replaces the earlier)
     */
    public static Map<String, String> getMatchPairs(final Pattern pattern, final CharSequence text) {
        // A LinkedHashMap keeps a key where it was first put, so a later match of the same group 1
        // replaces only the value. A group 2 that took no part in a match maps to null.
        final Map<String, String> pairs = new LinkedHashMap<>();
        final Matcher m = pattern.matcher(text);
        while (m.find()) {
            pairs.put(m.group(1), m.group(2));
        }
        return pairs;
    }
}
