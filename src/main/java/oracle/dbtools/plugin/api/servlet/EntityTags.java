package oracle.dbtools.plugin.api.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Entity tag support for RESTful GET requests. By default, entity tags are not
 * supported; this supports the ability to setup a single entity tag for clients
 * to use in future conditional requests.
 * <p>
 * Extending the capability of this type to support One to One, Many to One
 * mappings for nested resource management involves the use of locators.
 * <p>
 * For example, a many delegate could generate entity tags for all one delegates
 * when it is not possible to use one native database query to get the native
 * entity tag value. In this scenario, the set of delegates will be controlled
 * by the many delegate with the one delegates not exposed directly. This action
 * of control typically empowers the many delegate to protect its own entity tag
 * as the combination of all of its children's entity tags.
 * <p>
 * Protecting a reference to the {@link HttpServletRequest} and
 * {@link HttpServletResponse} enables many and one delegates to work together
 * as the entity tag value generation is controlled by one access to the local
 * variables within the thread of execution (or equivalent).
 */
public interface EntityTags
{
    /**
     * Single entity tag to activate entity tag use for REST resources.
     */
    public static final String ETAG = "ETag";

    /**
     * Value that defines a set of entity tags to match exactly against current
     * entity tags for the REST resource.
     */
    public static final String IF_MATCH = "If-Match";

    /**
     * Value that defines a set of entity tags to not match exactly against
     * current entity tags for the REST resource.
     */
    public static final String IF_NONE_MATCH = "If-None-Match";

    /**
     * Takes only the request; the overload below also takes one of the EntityTagType values
     * declared at the end of this interface.
     */
    boolean hasPrecondition(HttpServletRequest request);

    boolean hasPrecondition(HttpServletRequest request, EntityTagType entityTagType);

    /**
     * The header value is a CharSequence, so a header can be passed in without first being
     * converted to a String.
     */
    void validatePrecondition(HttpServletRequest request, CharSequence entityTagHeader);

    /**
     * Takes a CharSequence, while the entityTag factories below take a String; both return an
     * EntityTag.
     */
    EntityTag parse(CharSequence entityTagHeaderValue);

    /**
     * The overload below also receives the request, alongside the same header value.
     */
    EntityTag entityTag(String entityTagHeaderValue);

    /**
     * Takes the request and a header value; the overload above takes the value alone.
     */
    EntityTag entityTag(HttpServletRequest request, String entityTagHeaderValue);

    /**
     * Gives an EntityTag.Builder for building a tag in steps, as an alternative to parsing one
     * from a header value.
     */
    EntityTag.Builder builder();

    /**
     * Support for optional eTag generation for a HTTP GET request. Assuming
     * enabled, ETag is generated and returned in response.
     * <p>
     * When a client sends subsequent requests with IF-NONE-MATCH or IF-MATCH
     * set to the ETag value then the response is either 200 (OK) where FALSE is
     * returned, or 304 (Not Modified) where TRUE is returned.
     * <p>
     * Using TRUE ensures the HTTP response has already been modified to respond
     * AND the caller of this method should NOT modify the response further and
     * just return. If using FALSE then the HTTP response has not been modified
     * and the caller should take the action that it would normally take, such
     * as setting the response status to 200 (OK) or returning a result set.
     * <p>
     * The {@code EntityTagType} provides the following semantics:
     * <ul>
     * <li><em>NONE</em> means not to use eTags.
     * <li><em>NATIVE</em> means to use a valid eTag value generated from the
     * underlying native data.
     * <li>QUERY means do not use the native eTag value, instead calculate one
     * using an entity tag that is unique to the request, such as accept header
     * content.
     * <li><em>HASH_NATIVE</em> means to use the native value hashed against a
     * set of query features that support the ability to determine resource
     * partition, application route, HTTP method, content type, language, and
     * schema version. Finally if a {@code begin} rows token is encountered,
     * this too is added to the hash.
     * <li><em>HASH</em> means to use a hash against a set of query features that
     * support the ability to determine resource
     * partition, application route, HTTP method, content type, language, and
     * schema version. Unlike HASH_NATIVE this does not use any native data
     * value such as SCN or native etag. Finally if a {@code begin} rows token is
     * encountered, this too is added to the hash.
     * </ul>
     * All of the above values support the ability to calculate ETags only if
     * the overall request results in a data response result for the request
     * method of <em>GET</em>. Otherwise the ETAG response header value is
     * <em>Not Supported</em>.
     * 
     * @param httpRequest the HTTP request
     * @param httpResponse the HTTP response
     * @param resource the {@link HasGetMethod}
     * @param entityTagType the type of entity tag to use
     * 
     * @return true if an HTTP not modified response was sent, false otherwise
     * 
     * @throws ServletException servlet exception
     * @throws IOException IO error during logic
     */
    boolean etag(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
            HasGetMethod resource, EntityTagType entityTagType) throws ServletException, IOException;

    /**
     * Support for optional eTag generation for a HTTP GET request. Assuming
     * enabled, ETag is generated and returned in response.
     * <p>
     * When a client sends subsequent requests with IF-NONE-MATCH or IF-MATCH
     * set to the ETag value then the response is either 200 (OK) where FALSE is
     * returned, or 304 (Not Modified) where TRUE is returned.
     * <p>
     * Using TRUE ensures the HTTP response has already been modified to respond
     * AND the caller of this method should NOT modify the response further and
     * just return. If using FALSE then the HTTP response has not been modified
     * and the caller should take the action that it would normally take, such
     * as setting the response status to 200 (OK) or returning a result set.
     * <p>
     * The default type of ETag that is used supports the ability to respond
     * with a hash that dynamically depends upon or is inclusive of the native
     * value.
     * <p>
     * If change tracking is required then just using a native entity tag is the
     * only option. This may require using an entity tag locator to discover the
     * underlying real entity tag value.
     * 
     * @param httpRequest the HTTP request
     * @param httpResponse the HTTP response
     * @param resource the {@link HasGetMethod}
     * 
     * @return true if an HTTP not modified response was sent, false otherwise
     * 
     * @throws ServletException servlet exception
     * @throws IOException IO error during request creation
     */
    boolean etag(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
            HasGetMethod resource) throws ServletException, IOException;

    /**
     * Environment {@code EntityTag} generation type.
     */
    public enum EntityTagType
    {
        /**
         * Do not use the native value. Use a hash addressing resource change on
         * disk and just using this for entity tag.
         */
        HASH,

        /**
         * Follow standards and use native and resource hash where appropriate.
         */
        HASH_NATIVE,

        /**
         * Use a native value to use for entity tag to use. May require using a
         * locator instead to obtain the native value.
         */
        NATIVE,

        /**
         * Do not provide an ETag.
         */
        NONE,

        /**
         * Calculate an entity tag that is unique to the request.
         */
        QUERY;
    }
}
