package oracle.dbtools.core.connections.util;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import oracle.dbtools.connections.api.Connections;

/**
 * Provides general services for connection management.
 * <p>
 * The issues here are these:
 * <ul>
 *     <li>Storing data in the host operating system requires conformance to
 *     that operating system's file naming rules.</li>
 *     <li>Storing data in databases and wallets may conflict with database or
 *     wallet limits beyond those of the host operating system.</li>
 * </ul>
 *
 */
public class ConnectionManagementUtil {

    // Lazy initialization via the holder idiom
    private static class Holder {
        private static final ConnectionManagementUtil INSTANCE = new ConnectionManagementUtil();
    }

    public interface NameValidator extends Predicate<CharSequence> {
    }

    public static ConnectionManagementUtil instance() {
        return Holder.INSTANCE;
    }

    /**
     * Determines whether a connection name is acceptable as a connection name.
     * <p>
     * The approach currently taken is to allow printable characters except line and
     * paragraph separators, tabs, non-ASCII space characters and the following
     * punctuation characters: {@code ` ' " } and backslash.
     */
    private static class NameValidatorImpl implements NameValidator {

        // allowed characters (printable chars, except line/paragraph separators, tab, non-ASCII spaces, ` ' " and backslash)
        private static final String ALLOWED = "[[^\\p{Cc}\\p{Cn}\\p{Cs}]&&[^\\p{Zl}\\p{Zp}\\t\\u00A0\\u1680\\u2000-\\u200A\\u202F\\u205F\\u3000`\"'\\\\]]+";
        private static final int MAX_LENGTH = 256;
        private final Pattern allowed = Pattern.compile(ALLOWED);

        @Override
        public boolean test(final CharSequence text) {
            // Length is measured before trimming, so surrounding whitespace counts toward the
            // limit of 255 characters. A name that trims to empty fails the one-or-more match.
            return allowed.matcher(normalize(text)).matches() && text.length() < MAX_LENGTH;
        }

        static String normalize(final CharSequence text) {
            return text.toString().trim();
        }

    }

    /**
     * Mapping function that takes an arbitrary {@code CharSequence} and produces
     * a {@code String} suitable as a name for a directory.
     */

    public interface DirectoryMapper extends Function<CharSequence, String> {

    }

    private static class DirectoryMapperImpl implements DirectoryMapper {

        /**
         * Replaces "/", ":" and ";" with "_". For example, "a/b:c" becomes "a_b_c". The mapping is
         * not one-to-one: "a/b" and "a;b" both give "a_b".
         */
        private static final String UNSUPPORTED_CHARS = "[\\/:;]";
        private static final String REPLACEMENT_STRING = "_";
        private final Pattern unsupported = Pattern.compile(UNSUPPORTED_CHARS);

        @Override
        public String apply(final CharSequence s) {
            return unsupported.matcher(s).replaceAll(REPLACEMENT_STRING);
        }
    }

    private final NameValidator defaultValidator = new NameValidatorImpl();
    private final DirectoryMapper defaultMapper = new DirectoryMapperImpl();

    public NameValidator getDefaultValidator() {
        return defaultValidator;
    }

    public DirectoryMapper getDefaultMapper() {
        return defaultMapper;
    }

    public boolean validateConnectionName(final CharSequence name) {
        return defaultValidator.test(name);
    }

    public String mapDirectoryName(final CharSequence connectionName) {
        return defaultMapper.apply(connectionName);
    }

    /**
     * Maps the identifier's toString() form with the same rules.
     */
    public String mapDirectoryName(final Connections.Identifier identifier) {
        return defaultMapper.apply(identifier.toString());
    }
}
