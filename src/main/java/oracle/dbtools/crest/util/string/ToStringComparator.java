package oracle.dbtools.crest.util.string;

import java.util.Comparator;

/**
 * Orders objects by their toString() text; null sorts first.
 */
public class ToStringComparator implements Comparator<Object> {

    @Override
    public int compare(Object one, Object two) {
        // A null reads as the empty string, so it ties with an object whose text is empty.
        String s1 = one == null ? "" : one.toString();
        String s2 = two == null ? "" : two.toString();
        return s1.compareTo(s2);
    }
}
