package oracle.dbtools.http.resources;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentType;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.http.DateFormatter;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.PrivilegeConstraints;
import oracle.dbtools.plugin.api.servlet.EntityTags;
import oracle.dbtools.plugin.api.servlet.HasGetMethod;

/**
 * Serves the resources of a set below a base path. A path ending in {@code /} is served its
 * {@code index.html}. Responses carry an entity tag of their content (so a client's copy that is
 * still current is answered "Not Modified"), may be cached until the next day, and are compressed
 * when the client accepts it.
 */
class HttpResourceHandlerImpl implements HttpResourceHandler {

    private final String basePath;
    private final CompressionFilter compression;
    private final ContentTypes contentTypes;
    private final EntityTags entityTags;
    private final HttpResourceFilter filter;
    private final DateFormatter formatter;
    private final PrivilegeConstraints privileges;
    private final Resources resources;
    private final IOStreams streams;
    private final TashTemplates tashTemplates;

    HttpResourceHandlerImpl(Resources resources, String basePath, HttpResourceFilter filter, ContentTypes contentTypes,
        PrivilegeConstraints privileges, CompressionFilter compression, DateFormatter formatter, EntityTags entityTags,
        TashTemplates tashTemplates, IOStreams streams) {
        this.resources = resources;
        // A null base path becomes the empty one. Every path then passes the prefix test in
        // resourcePath.
        this.basePath = basePath == null ? "" : basePath;
        this.filter = filter;
        this.contentTypes = contentTypes;
        this.privileges = privileges;
        this.compression = compression;
        this.formatter = formatter;
        this.entityTags = entityTags;
        this.tashTemplates = tashTemplates;
        this.streams = streams;
    }

    @Override
    public AuthorizationConstraint getConstraint(HttpServletRequest request) throws ServletException, IOException {
        // The servlet's own constraint applies; nothing is added for each resource.
        return USE_DEFAULT_CONSTRAINTS;
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = resourcePath(request);
        // The filter receives null when no resource exists at the path, and may still supply one.
        // It is not called for paths outside the base path.
        Resource resource = path == null ? null : filter.apply(request, resources.get(path));
        if (resource == null) {
            throw new NotFoundException();
        }
        // The type comes from the resolved path, so a request for "a/" is typed as "a/index.html".
        ContentType contentType = contentTypes.contentTypeForPath(path);
        // Deferred so that the entity tag helper can run the content and take its digest.
        HasGetMethod content = (req, resp) -> write(req, resp, resource, contentType);
        // set outside the content, so that the entity tag stays the same from one day to the next
        response.setHeader(HttpHeader.EXPIRES.text(), formatter.getTomorrow());
        // Only read methods get an entity tag; other methods get the content written directly.
        if (HttpMethod.isRead(request.getMethod())) {
            // the entity tag is the digest of the content; a current copy is answered Not Modified
            entityTags.etag(request, response, content, EntityTags.EntityTagType.HASH);
        } else {
            content.doGet(request, response);
        }
    }

    @Override
    public String toString() {
        return "HttpResourceHandler [basePath=" + basePath + ", resources=" + resources + "]";
    }

    /**
     * The path of the resource a request asks for: its path below the base path, or null when the
     * request is not below the base path, or its path leaves it.
     */
    private String resourcePath(HttpServletRequest request) {
        String path = UriRequest.uriRequest(request).getPathInfo();
        if (path == null) {
            return null;
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // The base path is matched as given. For example, base "docs/" turns "/docs/a/b.css" into
        // "a/b.css".
        if (!path.startsWith(basePath)) {
            return null;
        }
        path = path.substring(basePath.length());
        // "" becomes "index.html", and "a/" becomes "a/index.html".
        if (path.isEmpty() || path.endsWith("/")) {
            path = path + INDEX;
        }
        // A ".", ".." or empty segment, as in "a//b" or "../x", gives null, and the request is
        // answered Not Found.
        for (String segment : path.split("/")) {
            if ("..".equals(segment) || ".".equals(segment) || segment.isEmpty()) {
                return null;
            }
        }
        return path;
    }

    private void write(HttpServletRequest request, HttpServletResponse response, Resource resource, ContentType contentType)
        throws IOException {
        InputStream content = resource.inputStream();
        // A resource can exist without a content stream; that case is answered Not Found as well.
        if (content == null) {
            throw new NotFoundException();
        }
        // Set before writeContent, which may commit the response.
        response.setContentType(contentType.mediaType());
        // Boolean.TRUE makes the uncompressed path flush the response once the body is copied.
        compression.writeContent(request, response, content, contentType, Boolean.TRUE);
    }

    private static final String INDEX = "index.html";
}
