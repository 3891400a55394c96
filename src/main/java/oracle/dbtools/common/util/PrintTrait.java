package oracle.dbtools.common.util;

import java.io.IOException;

/**
 * Something that text can be printed to, for example the console of the command line.
 */
public interface PrintTrait {
    /**
     * Prints the text as is.
     *
     * @return this
     */
    PrintTrait append(String text) throws IOException;

    /**
     * Prints the text as is.
     *
     * @return this
     */
    default PrintTrait print(final String text) throws IOException {
        // Delegates to append, so an implementation that overrides only append also changes print.
        return append(text);
    }

    /**
     * Prints the text and ends the line.
     *
     * @return this
     */
    default PrintTrait println(final String text) throws IOException {
        // The line ends with the platform's separator, so the same call writes "\r\n" on Windows
        // and "\n" elsewhere.
        append(text);
        return append(System.lineSeparator());
    }

    /**
     * Prints the text of a value, such as a translatable message, and ends the line.
     */
    default PrintTrait println(final Object value) throws IOException {
        // A null value prints as the text "null" instead of failing.
        return println(String.valueOf(value));
    }
}
