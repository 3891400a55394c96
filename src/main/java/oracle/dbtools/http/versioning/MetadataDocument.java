package oracle.dbtools.http.versioning;

/**
 * A document describing a version of an API, such as its OpenAPI description, served from the
 * class path.
 */
public interface MetadataDocument {

    /**
     * @return the media type of the document
     */
    String mediaType();

    /**
     * @return the name of the document, the last element of its URI
     */
    String name();

    /**
     * @return the class path resource holding the document
     */
    String path();
}
