/*
 * Maps a request path to a content type by looking up the lowercased extension of its last segment
 * in a fixed table of web file types. It falls back to the Java runtime's guess by file name, and
 * returns UNKNOWN when the path is null, has no usable extension, or neither source knows it.
 */
package oracle.dbtools.common.mime;

import jakarta.inject.Inject;

import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Tells the content type of a path by the extension of its last segment: the types of the files a
 * web application serves, then those the Java runtime knows; {@link ContentTypes#UNKNOWN} when
 * neither knows the extension.
 */
@Provides
@ApplicationScoped
public class ContentTypesProvider implements ContentTypes {

    @Inject
    public ContentTypesProvider() {
    }

    @Override
    public ContentType contentTypeForPath(CharSequence path) {
        if (path == null) {
            return UNKNOWN;
        }
        String name = path.toString();
        // Drops any query string first, so a '.' or '/' inside it doesn't count.
        int query = name.indexOf('?');
        if (query != -1) {
            name = name.substring(0, query);
        }
        // With no '/', lastIndexOf gives -1 and the whole name is kept; for example
        // /static/app.JS?v=2 becomes app.JS.
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // A name with no dot, such as LICENSE, or one ending in a dot has no extension.
        if (dot == -1 || dot == name.length() - 1) {
            return UNKNOWN;
        }
        // Lowercasing with the root locale lets app.JS match js and give application/javascript.
        String mediaType = BY_EXTENSION.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        if (mediaType == null) {
            // The runtime is asked with the segment's whole name, not just its extension.
            mediaType = URLConnection.guessContentTypeFromName(name);
        }
        return mediaType == null ? UNKNOWN : ContentType.contentType(mediaType);
    }

    private static final Map<String, String> BY_EXTENSION;
    static {
        Map<String, String> types = new HashMap<>();
        types.put("css", "text/css");
        types.put("csv", "text/csv");
        types.put("gif", "image/gif");
        types.put("htm", "text/html");
        types.put("html", "text/html");
        types.put("ico", "image/x-icon");
        types.put("jpeg", "image/jpeg");
        types.put("jpg", "image/jpeg");
        types.put("js", "application/javascript");
        types.put("json", "application/json");
        types.put("map", "application/json");
        types.put("mjs", "application/javascript");
        types.put("pdf", "application/pdf");
        types.put("png", "image/png");
        types.put("sql", "application/sql");
        types.put("svg", "image/svg+xml");
        types.put("ttf", "font/ttf");
        types.put("txt", "text/plain");
        types.put("wasm", "application/wasm");
        types.put("webp", "image/webp");
        types.put("woff", "font/woff");
        types.put("woff2", "font/woff2");
        types.put("xml", "text/xml");
        types.put("zip", "application/zip");
        BY_EXTENSION = Collections.unmodifiableMap(types);
    }
}
