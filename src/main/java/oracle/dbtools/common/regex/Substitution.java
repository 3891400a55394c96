package oracle.dbtools.common.regex;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces every match of a regular expression with a replacement text. The replacement follows
 * {@link Matcher#replaceAll(String)}: <code>$n</code> names a group, and a backslash quotes the
 * next character.
 */
public class Substitution {

    private final Pattern pattern;
    private final String replacement;

    public Substitution(final String regex, final String replacement) {
        // An invalid expression throws PatternSyntaxException here, not at apply.
        this(Pattern.compile(regex), replacement);
    }

    public Substitution(final Pattern pattern, final String replacement) {
        // Checked up front so that nulls fail at construction rather than at the first apply.
        Objects.requireNonNull(pattern);
        Objects.requireNonNull(replacement);
        this.pattern = pattern;
        this.replacement = replacement;
    }

    /**
     * @param text the text to rewrite, may be null.
     * @return the text with every match replaced, or null when the text is null.
     */
    public String apply(final CharSequence text) {
        if (text == null) {
            return null;
        }
        // A literal $ or backslash in the replacement must be quoted, and $n naming a missing
        // group throws at this point. With "(a)(b)" and "$2$1", "ab" becomes "ba".
        return pattern.matcher(text).replaceAll(replacement);
    }

    public Pattern pattern() {
        return pattern;
    }

    @Override
    public String toString() {
        return "Substitution [pattern=" + pattern + ", replacement=" + replacement + "]";
    }
}
