/*
 * Declares the one policy method for choosing a content type from a path and holds shared
 * ContentType constants, parsed once when the interface initializes. isTextual parses a value and
 * tests it against TEXTUAL_CONTENT_TYPES with ContentType.matches, using each set entry as the
 * candidate so its wildcards apply.
 */
package oracle.dbtools.common.mime;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A collection of requirements for content type handling.
 */
public interface ContentTypes {

    /**
     * An implementation should provide a policy for determining the expected
     * content type of a file system path.
     *
     * @param path from which to base the content type.
     * @return the content type.
     */
    public ContentType contentTypeForPath(CharSequence path);

    // Convenience fixed content types.
    public static final ContentType HTML = ContentType.contentType("text/html");
    /**
     * Parses with subtype "*" and suffix "json": the regex accepts "*+json" as a subtype and the
     * split at the last '+' separates the suffix, so as a candidate this matches any type whose
     * suffix is json.
     */
    public static final ContentType ANY_JSON_SUFFIX = ContentType.contentType("*/*+json");
    public static final ContentType ANY_TEXT = ContentType.contentType("text/*");
    public static final ContentType ANY_XML_SUFFIX = ContentType.contentType("*/*+xml");
    public static final ContentType CSV = ContentType.contentType("text/csv");
    public static final ContentType FORM_DATA = ContentType.contentType("application/x-www-form-urlencoded");
    public static final ContentType JSON = ContentType.contentType("application/json");
    public static final ContentType JSON_MERGE_PATCH = ContentType.contentType("application/merge-patch+json");
    public static final ContentType MULTIPART_FORM_DATA = ContentType.contentType("multipart/form-data");
    public static final ContentType PROBLEM_JSON = ContentType.contentType("application/problem+json");
    public static final ContentType OPEN_API_JSON = ContentType.contentType("application/openapi+json");
    /**
     * The ";version=2.0" section is parsed as parameter text, which is all that tells this apart
     * from the 3.0 variant.
     */
    public static final ContentType OPEN_API_V2_JSON = ContentType.contentType("application/vnd.oai.openapi+json;version=2.0");
    public static final ContentType OPEN_API_V3_JSON = ContentType.contentType("application/vnd.oai.openapi+json;version=3.0");
    public static final ContentType QUERY_FILTER = ContentType.contentType("application/vnd.oracle.resource+json;type=filter-form");
    public static final ContentType STREAM = ContentType.contentType("application/octet-stream;charset=UTF-8");
    public static final ContentType TEXT = ContentType.contentType("text/plain");
    public static final ContentType UNKNOWN = ContentType.contentType("content/unknown");
    public static final ContentType XML = ContentType.contentType("text/xml");
    public static final ContentType SQL = ContentType.contentType("application/sql");
    public static final ContentType GRAPHQL = ContentType.contentType("application/graphql-response+json");

    /**
     * A LinkedHashSet keeps the listed order for the isTextual loop. Suffix wildcards need a
     * suffix on the tested type, which is why plain JSON is listed separately: "application/json"
     * has no suffix, fails ANY_JSON_SUFFIX and matches JSON.
     */
    public static final Set<ContentType> TEXTUAL_CONTENT_TYPES = Stream.of(ANY_TEXT, //
                                                                           ANY_JSON_SUFFIX, //
                                                                           ANY_XML_SUFFIX, //
                                                                           FORM_DATA, //
                                                                           JSON, //
                                                                           JSON_MERGE_PATCH, //
                                                                           PROBLEM_JSON, //
                                                                           XML, //
                                                                           CSV).collect(Collectors.toCollection(LinkedHashSet::new));
    public static boolean isTextual(CharSequence contentType) {
        boolean isTextual = false;
        if (contentType != null) {
            // An unparsable value makes contentType throw rather than return false; only null
            // gives false without parsing.
            ContentType actual = ContentType.contentType(contentType);
           for (ContentType textual : TEXTUAL_CONTENT_TYPES)             
	           if (actual.matches(textual)) {
	            	// Example: "application/vnd.api+json" matches ANY_JSON_SUFFIX because its type
	            	// and subtype are "*" wildcards, both suffixes are json and neither has
	            	// parameters; "application/octet-stream" matches no entry and stays false.
	            	isTextual = true;
	            	break;
	           }
             	                
        }
        return isTextual;
    }
    
}
