package oracle.dbtools.common.install;

import java.util.Arrays;

/**
 * A version number: its dot separated parts, compared part by part as numbers.
 */
public final class VersionNumber implements Comparable<VersionNumber> {

    private VersionNumber(final int[] parts) {
        // The array is not copied. Every caller passes a fresh one.
        this.parts = parts;
    }

    /**
     * Parses a version number. A part may hold letters before its digits (as a build number
     * written {@code r123} does); they are ignored.
     *
     * @param version the text, for example {@code 24.1.0.100.1230}.
     * @return the {@link VersionNumber}.
     * @throws NumberFormatException if a part holds no number.
     */
    public static VersionNumber parse(final String version) {
        if (version == null) {
            throw new NumberFormatException("null");
        }
        // An empty text, or an empty part as in "24..1", reaches parseInt as "" and throws
        // NumberFormatException.
        final String[] texts = version.trim().split("\\.");
        final int[] parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            String text = texts[i].trim();
            int start = 0;
            // Leading non-digits are skipped, a minus sign included, so "r123" and "-5" read as
            // 123 and 5. Anything after the digits makes parseInt throw.
            while (start < text.length() && !Character.isDigit(text.charAt(start))) {
                start++;
            }
            parts[i] = Integer.parseInt(text.substring(start));
        }
        return new VersionNumber(parts);
    }

    @Override
    public int compareTo(final VersionNumber other) {
        // The shorter number is padded with zeros, so 24.1 equals 24.1.0.0.
        final int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            final int cmp = Integer.compare(part(i), other.part(i));
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(final Object obj) {
        // Consistent with compareTo, so 24.1 equals 24.1.0.
        return obj instanceof VersionNumber && compareTo((VersionNumber) obj) == 0;
    }

    @Override
    public int hashCode() {
        int length = parts.length;
        // Trailing zeros are dropped so that equal numbers hash alike: 24.1 and 24.1.0 both hash
        // as [24, 1].
        while (length > 0 && parts[length - 1] == 0) {
            length--;
        }
        return Arrays.hashCode(Arrays.copyOf(parts, length));
    }

    /**
     * The part at an index.
     *
     * @param index the index, from 0.
     * @return the part, 0 past the last part.
     */
    public int part(final int index) {
        return index < parts.length ? parts[index] : 0;
    }

    /**
     * The number of parts.
     *
     * @return the number.
     */
    public int size() {
        return parts.length;
    }

    /**
     * The first parts of this version number.
     *
     * @param count how many parts.
     * @return the {@link VersionNumber}.
     */
    public VersionNumber truncate(final int count) {
        // A count past the size keeps every part. A negative count throws
        // NegativeArraySizeException.
        return new VersionNumber(Arrays.copyOf(parts, Math.min(count, parts.length)));
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                b.append('.');
            }
            // Prints the parsed numbers, so a part written "r007" prints as 7.
            b.append(parts[i]);
        }
        return b.toString();
    }

    private final int[] parts;
}
