package oracle.dbtools.http.versioning;

import java.net.URI;
import java.util.Map;

import oracle.dbtools.http.dispatch.PathTemplateMetaData;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * A versioned API: the paths of its resources start with its base path and a version
 * ({@code <basePath>/<version>/...}), where the version may also be {@code latest} or
 * {@code stable}. It describes each version with a metadata catalog and metadata documents.
 */
public interface APIDescription {

    /**
     * Records routes of the API's resources.
     *
     * @param routes the routes, with their path templates
     */
    void addRoutes(MultiMap<RoutePattern, PathTemplateMetaData> routes);

    /**
     * @return the base path of the API, relative to the context path
     */
    String basePath();

    /**
     * @param uri a request of the API
     * @return the URI of the API's base path
     */
    URI basePathURI(UriRequest uri);

    /**
     * @return the version since which the API is deprecated, null if it is not
     */
    APIVersion deprecatedSince();

    /**
     * @return the first version of the API
     */
    APIVersion introducedSince();

    /**
     * @return the latest version of the API
     */
    APIVersion latest();

    /**
     * @param uri a request of the API
     * @return the URI of the metadata catalog of the request's version, null if the request names
     *         no version
     */
    URI metadataCatalogURI(UriRequest uri);

    /**
     * @param uri a request of the API
     * @param document a metadata document
     * @return the URI of the document in the request's version
     */
    URI metadataDocumentURI(UriRequest uri, MetadataDocument document);

    /**
     * @param version a version of the API
     * @return the metadata documents of the version
     */
    Iterable<MetadataDocument> metadataDocuments(APIVersion version);

    /**
     * @param version a version number, {@code latest} or {@code stable}
     * @param path the path of a resource, relative to the version
     * @return the path of the resource in the version, relative to the context path
     */
    String path(String version, String path);

    /**
     * @return the version since which the API is no longer served, null if it is served
     */
    APIVersion removedSince();

    /**
     * @param uri a request of the API
     * @return the request with {@code latest} or {@code stable} replaced by the latest version
     *         number, or null if the request is not of this API
     */
    UriRequest replaceLatest(UriRequest uri);

    /**
     * @return the routes of the API's resources, with their path templates
     */
    Map<RoutePattern, PathTemplateMetaData> routes();

    /**
     * @param versionNumber a version number
     * @return the version of the API of that number, null if the API has none
     */
    APIVersion version(String versionNumber);

    /**
     * @param uri a request of the API
     * @return the version the request names, null if it names none
     */
    APIVersion version(UriRequest uri);

    /**
     * @param uri a request of the API
     * @return the URI of the request's version, null if the request names no version
     */
    URI versionURI(UriRequest uri);

    /**
     * @param uri a request of the API
     * @param version a version of the API
     * @return the URI of the version
     */
    URI versionURI(UriRequest uri, APIVersion version);

    /**
     * @return the versions of the API, the latest first
     */
    Iterable<APIVersion> versions();
}
