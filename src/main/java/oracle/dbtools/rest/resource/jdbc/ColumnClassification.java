/*
 * Reads a query column alias and classifies it by its prefix as a plain column, a concrete or
 * templated hyperlink, inline JSON, or a link's target attribute. Callers get a classification
 * from classify and then branch on its predicates and getters. Every plain column shares the NONE
 * instance. Examples: "$self" gives a concrete link named "self"; "${}edit" gives a templated link
 * named "edit"; "{}data" gives inline JSON named "data"; "$.id" and "$.etag" stay plain.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ColumnClassification {

    /**
     * Only REGULAR maps to the shared NONE instance. Each other kind yields a new object.
     */
    private enum ColumnKind {
        REGULAR,
        CONCRETE_HYPERLINK,
        TEMPLATED_HYPERLINK,
        INLINE_JSON,
        TARGET_ATTRIBUTE;
    }

    // Constructor

    private ColumnClassification(ColumnKind kind, String name, String targetAttributeIdentifier) {
        this.kind = kind;
        this.name = name;
        this.targetAttributeIdentifier = targetAttributeIdentifier;
    }

    // Booleans

    boolean hasTargetAttributes() {
        // True only for hyperlinks whose alias ended in a bracketed identifier, for example
        // "$related[x]".
        return (ColumnKind.CONCRETE_HYPERLINK == kind || ColumnKind.TEMPLATED_HYPERLINK == kind) && targetAttributeIdentifier != null;
    }

    boolean isHyperlink() {
        return ColumnKind.CONCRETE_HYPERLINK == kind || ColumnKind.TEMPLATED_HYPERLINK == kind;
    }

    boolean isTemplated() {
        return ColumnKind.TEMPLATED_HYPERLINK == kind;
    }

    boolean isTargetAttribute() {
        return ColumnKind.TARGET_ATTRIBUTE == kind;
    }

    boolean isJson() {
        return ColumnKind.INLINE_JSON == kind;
    }

    // Getters

    String name() {
        return name;
    }

    String targetAttributeIdentifier() {
        return targetAttributeIdentifier;
    }

    // Classification

    static ColumnClassification classify(String columnAlias) {
        ColumnKind kind = ColumnKind.REGULAR;
        String name = null;
        String targetAttributeIdentifier = null;
        int targetAttributeIdentifierPosition = 0;

        if (columnAlias != null) {
            // Only aliases that start with "$" or "^" and end in "[...]" carry an identifier. The
            // greedy first ".+" makes the group hold the text inside the last bracket pair.
            Matcher withTargetAttributeMatcher = TARGET_ATTRIBUTE_IDENTIFIER_PATTERN.matcher(columnAlias);
            if (withTargetAttributeMatcher.matches()) {
                targetAttributeIdentifier = withTargetAttributeMatcher.group("value");
                // Worked example for "$related[x]": the identifier is "x" and the position is 8.
                // The remainder, substring(1, 8), is "related", so the bracket suffix is cut from
                // the name.
                targetAttributeIdentifierPosition = columnAlias.indexOf("[" + targetAttributeIdentifier +"]");
            }

            // A "$" or "^" alias that carries an identifier and whose text after the first
            // character begins with "title" becomes a target attribute named "title". For example,
            // "^title[x]" is classified this way.
            if (targetAttributeIdentifier != null
                    && (columnAlias.startsWith("$") || columnAlias.startsWith("^"))
                    && columnAlias.substring(1).startsWith("title")) {
                name = "title";
                kind = ColumnKind.TARGET_ATTRIBUTE;
            } else if (columnAlias.startsWith("$") && !columnAlias.equals("$.id")
                && !columnAlias.startsWith("$.id.") && !columnAlias.equals("$.etag")) {

                String remainder = targetAttributeIdentifier == null ? columnAlias.substring(1)
                                                                     : columnAlias.substring(1, targetAttributeIdentifierPosition);
                // A "{}" right after "$" marks a templated link, and those two characters are
                // removed from the name.
                if (remainder.startsWith("{}")) {
                    name = remainder.substring(2);
                    kind = ColumnKind.TEMPLATED_HYPERLINK;
                } else {
                    name = remainder;
                    kind = ColumnKind.CONCRETE_HYPERLINK;
                }
            } else if (columnAlias.startsWith("{}")) {
                String remainder = columnAlias.substring(2);
                name = remainder;
                kind = ColumnKind.INLINE_JSON;
            }
        }

        // Null aliases, "^" aliases not covered by the title rule such as "^x[y]", and all
        // unprefixed names reach this point as REGULAR.
        if (ColumnKind.REGULAR == kind) {
            return NONE;
        } else {
            return new ColumnClassification(kind, name, targetAttributeIdentifier);
        }
    }

    // Constants

    public static final ColumnClassification NONE = new ColumnClassification(ColumnKind.REGULAR, null, null);
    /**
     * Requires at least one character between the prefix and "[", and at least one inside the
     * brackets. "$[x]" does not match.
     */
    public static final Pattern TARGET_ATTRIBUTE_IDENTIFIER_PATTERN = Pattern.compile("^(\\$|\\^).+\\[(?<value>.+)]$");

    // Fields

    private final ColumnKind kind;
    private final String name;
    private final String targetAttributeIdentifier;
}
