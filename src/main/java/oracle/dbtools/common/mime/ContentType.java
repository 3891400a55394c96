package oracle.dbtools.common.mime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.CommonMessages;
import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Regex;
import oracle.dbtools.common.util.Transform;

/**
 * A media-type specification with optional suffixes. An example media type
 * with a suffix:
 * <code>application/vnd.mycompany.myapp+json</code>
 */
public class ContentType extends CharSequenceMixin {

    /**
     * Exception indicating that an illegal content type was specified.
     */
    public static class IllegalContentTypeException extends TranslatableExceptionBase {

        private static final long serialVersionUID = -2655880863766154319L;

        /**
         * Constructor invoked on specific error case.
         *
         * @param contentType Context
         */
        private IllegalContentTypeException(String contentType) {
            this(contentType, null);
        }

        private IllegalContentTypeException(String contentType, Throwable cause) {
            super(message(contentType), cause);
            this.contentType = contentType;
        }

        /**
         *
         * @return Content type URI
         */
        public String uri() {
            return contentType;
        }

        private static TranslatableMessage message(String contentType) {
            return new TranslatableMessage(CommonMessages.class, "IllegalContentType",
                                           "Illegal Content Type: {0}", contentType);
        }

        private final String contentType;

    }

    /**
     * Immutable value. The CharSequence text is the canonical form built by toString(type,
     * subType, suffix, parameters). For example, "application/vnd.oai.openapi+json;version=2.0"
     * renders as "application/vnd.oai.openapi+json; version=2.0".
     */
    private final String type;
    private final String subType;
    private final String suffix;
    /**
     * This may be an immutable empty map, so the modifying methods always copy it before changing
     * anything.
     */
    private final Map<String, String> parameters;

    private ContentType(String type,
                        String subType,
                        String suffix,
                        Map<String, String> parameters) {
        super(toString(type, subType, suffix, parameters));
        this.type = type;
        this.subType = subType;
        this.suffix = suffix;
        this.parameters = parameters;
    }

    /**
     * Changes the media type to contain the given parameter. If the parameter
     * already exists its value is replaced.
     *
     * @param param parameter to add.
     * @param value value.
     * @return an equivalent media type with parameter changed.
     */
    public ContentType addParameter(String param, String value) {
        // LinkedHashMap keeps the parameter order, and a replaced key keeps its place. The put is
        // case-sensitive: adding "Charset" next to "charset" keeps both.
        Map<String, String> mutated = new LinkedHashMap<>();
        // retain order and put it back in
        mutated.putAll(parameters);
        mutated.put(param, value);

        return new ContentType(this.type, this.subType, this.suffix, mutated);
    }

    /**
     * Changes the suffix of the media type. If the media type is not suffixed,
     * the same media type is returned. Otherwise, the suffixed is replaced by the
     * specified suffix.
     *
     * @param suffix the new suffix without the leading <code>'+'</code>,
     *               typically <code>"json"</code> or <code>"xml"</code>.
     * @return an media type with the suffix changed.
     */
    public ContentType changeSuffix(String suffix) {
        // A suffix is not meaningful if a type is not "+suffixed"
        if (this.suffix != null) {
            // Only an existing suffix is replaced, and a null argument drops it. For example,
            // application/vnd.x+json with "xml" gives application/vnd.x+xml, while
            // application/json comes back unchanged.
            return new ContentType(this.type, this.subType, suffix, this.parameters);
        }
        return this;
    }

    /**
     * @param param the name of the parameter.
     * @return if the parameter exists in this type specification.
     */
    public boolean containsParameter(String param) {
        return null != keyIgnoreCase(param);
    }

    /**
     * Checks if other matches. To match both the type and subtype must match.
     * Either value may have the <code>"*"</code> wildcard. The suffix must also
     * match (if any) and any specified parameters must match.
     *
     * @param candidates expected others to match against.
     * @return true if any other matches, false otherwise.
     */
    public boolean matches(ContentType... candidates) {
        // The candidate is the pattern, and wildcards count only on its side. A this.type of "*"
        // does not match the candidate "text". Null candidates are skipped.
        for (ContentType candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            if ("*".equals(candidate.type) || candidate.type.equalsIgnoreCase(this.type)) {
                if ("*".equals(candidate.subType) || candidate.subType.equalsIgnoreCase(this.subType)) {
                    if (((candidate.suffix == null && this.suffix == null) || (candidate.suffix != null && candidate.suffix.equalsIgnoreCase(this.suffix)))) {
                        // When neither side has parameters, this short-cuts the match. Otherwise
                        // the parameters are compared by Maps.contains(this.parameters,
                        // candidate.parameters).
                        if (candidate.parameters.isEmpty() && this.parameters.isEmpty()) {
                            return true;
                        }
                        if (Maps.contains(this.parameters, candidate.parameters)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     *
     * @return stringified content type
     */
    public String mediaType() {
        return this.toString();
    }

    /**
     * Gets the parameter.
     *
     * @param param the parameter to get a value for.
     * @return the value or <code>null</code> of the value is not present.
     */
    public String parameter(String param) {
        return this.parameters.get(keyIgnoreCase(param));
    }

    /**
     * Removes the specified parameter. If the parameter is not present, the same
     * type is returned.
     *
     * @param param the name of the parameter to remove.
     * @return an equivalent type except that the specific parameter has been
     * removed.
     */
    public ContentType removeParameter(String param) {
        String found = keyIgnoreCase(param);
        if (found != null) {
            Map<String, String> mutated = new LinkedHashMap<>();
            // retain order and put it back in
            mutated.putAll(parameters);
            mutated.remove(found);
            return new ContentType(this.type, this.subType, this.suffix, mutated);
        }
        return this;
    }

    /**
     * Names are matched ignoring case. The last matching key wins, and null means absent.
     */
    private String keyIgnoreCase(String param) {
        String found = null;
        for (String key : parameters.keySet()) {
            if (key.equalsIgnoreCase(param)) {
                found = key;
            }
        }
        return found;
    }

    /**
     * Creates a content type instance.
     *
     * @param mediaType the media type, may be <code>null</code>.
     * @return the instance, or <code>null</code> if mediaType is <code>null</code>.
     * @throws IllegalArgumentException if the media type is invalid.
     */
    public static ContentType contentType(CharSequence mediaType) throws IllegalArgumentException {
        // Null gives null. An existing instance is returned without being parsed again.
        if (mediaType == null) {
            return null;
        }
        // Already in canonical format so can "contribute" to come set of instances.
        if (mediaType instanceof ContentType) {
            return (ContentType) mediaType;
        }
        // The pattern is anchored with ^ and $, so find() must match the whole text. Leading or
        // trailing spaces fail.
        Matcher m = CONTENT_TYPE.matcher(mediaType);
        if (m.find()) {
            String type = m.group(1);
            String subType = m.group(2);

            String suffix;
            // Only the last '+' starts the suffix. "a+b+json" gives the subtype "a+b" and the
            // suffix "json". A trailing '+' stays in the subtype with no suffix.
            int lastPlus = subType.lastIndexOf('+');
            if (lastPlus == -1 || lastPlus == subType.length() - 1) {
                // application/vnd, application/vnd+
                suffix = null;
            } else {
                // application/vnd.json+json
                suffix = subType.substring(lastPlus + 1);
                subType = subType.substring(0, lastPlus);
            }

            Map<String, String> parameters;
            // groupCount() counts the pattern's groups, which is always 4, not the groups that
            // matched. The case with no parameters is handled in getParams.
            if (m.groupCount() > 2) {
                parameters = getParams(m);
            } else {
                parameters = Collections.emptyMap();
            }
            return new ContentType(type, subType, suffix, parameters);
        }

        if ("*".equals(mediaType)) {
            return ANY_TYPE;
        }

        // Anything else throws, for example "text" with no slash.
        throw new IllegalContentTypeException(mediaType.toString());
    }

    /**
     * Maps all content type definitions to user friendly content type instances.
     *
     * @param contentTypes desired to be created.
     * @return the created set of instances.
     */
    public static ContentType[] contentTypes(Iterable<String> contentTypes) {
        // Null entries become null elements, because contentType(null) returns null.
        ArrayList<ContentType> ct = new ArrayList<>();
        Iterables.add(ct, Iterables.transform(contentTypes, new Transform<String, ContentType>() {

            @Override
            public ContentType apply(String x) {
                return ContentType.contentType(x);
            }
        }));
        return ct.toArray(new ContentType[ct.size()]);
    }

    /**
     * Maps all content type definitions to user friendly content type instances.
     *
     * @param contentTypes the definitions.
     * @return the created set of instances.
     */
    public static ContentType[] contentTypes(String... contentTypes) {
        // Null entries give null elements. An invalid entry throws and stops the whole conversion.
        ContentType[] ct = new ContentType[contentTypes.length];
        for (int i = 0; i < contentTypes.length; i++) {
            ct[i] = contentType(contentTypes[i]);
        }
        return ct;
    }

    /**
     * @param contentType content type, may be <code>null</code>.
     * @return if the specified content type denotes a multipart.
     */
    public static boolean isMultipart(CharSequence contentType) {
        // This is a case-sensitive prefix check on the raw text with no parsing, so
        // "Multipart/form-data" gives false.
        if (!NullOrEmpty.nullOrEmpty(contentType)) {
            String mediaType = contentType.toString();
            return mediaType.startsWith("multipart/");
        }
        return false;
    }

    /**
     * Utility method to find if there are any matches between two sets of content
     * types.
     *
     * @param types      Set 1
     * @param candidates Set 2
     * @return true if any of candidates matches any of types
     * @see ContentType#matches(ContentType...)
     */
    public static boolean matches(ContentType[] types, ContentType... candidates) {
        // Null entries in types throw NullPointerException. Null candidates are skipped.
        for (ContentType type : types) {
            if (type.matches(candidates)) {
                return true;
            }
        }
        return false;
    }

    // group 1 = type
    // group 2 = subtype, including any '+' suffix
    // group 3 = optional, parameter section including the leading ';'
    // group 4 = optional parameters.
    private static final Pattern CONTENT_TYPE = Pattern.compile(ContentType.CONTENT_TYPE_REGEXP);
    public static final String CONTENT_TYPE_REGEXP = "^(\\w+|\\*)/([\\w\\.\\+-]+|\\*|\\*\\+\\w+)(;\\s*(.+))?$"; //$NON-NLS-1$
    /**
     * A value stops at whitespace, ';', '=' or a double quote.
     */
    private static final Pattern CONTENT_PARAM = Pattern.compile("\\s*([^=\\s;]*)=([^=\\s;\"]*)");
    private static final long serialVersionUID = 7283805753356255882L;
    private static final ContentType ANY_TYPE = new ContentType("*", "*", null, Collections.<String, String> emptyMap());

    /**
     * With no parameter section, the map is the immutable empty map.
     */
    private static Map<String, String> getParams(Matcher m) {
        if (null == m.group(4)) {
            return Collections.<String, String> emptyMap();
        } else {
            return Regex.getMatchPairs(CONTENT_PARAM, m.group(4));
        }
    }

    private static String toString(String type,
                                   String subType,
                                   String suffix,
                                   Map<String, String> parameters) {
        StringBuilder b = new StringBuilder(type);
        b.append("/");
        b.append(subType);
        if (suffix != null) {
            b.append('+').append(suffix);
        }
        if (!parameters.isEmpty()) {
            b.append("; ").append(Maps.join(parameters, "=", "; "));
        }
        return b.toString();
    }

}
