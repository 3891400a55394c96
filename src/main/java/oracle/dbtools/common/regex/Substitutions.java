package oracle.dbtools.common.regex;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * An ordered list of {@link Substitution}s, applied one after the other: each works on the text
 * the previous one produced.
 */
public class Substitutions implements Function<CharSequence, String> {

    private final List<Substitution> substitutions;

    public Substitutions(final Substitution... substitutions) {
        this.substitutions = List.copyOf(Arrays.asList(substitutions));
    }

    /**
     * @param text the text to rewrite, may be null.
     * @return the rewritten text, or null when the text is null.
     */
    @Override
    public String apply(final CharSequence text) {
        if (text == null) {
            return null;
        }
        String rewritten = text.toString();
        for (final Substitution substitution : substitutions) {
            rewritten = substitution.apply(rewritten);
        }
        return rewritten;
    }

    @Override
    public String toString() {
        return "Substitutions " + substitutions;
    }
}
