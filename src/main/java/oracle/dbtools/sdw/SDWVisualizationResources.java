/*
 * Serves class-path files under datamodeler/web/ for GET requests below /_sdw/modeler/resources/,
 * taking the file name from the request URI rather than from a path parameter. A request that
 * names no file, names a path holding "..", names a path starting with "/", or names a file that
 * is not found gets 404. Otherwise the bytes are copied as they are, with a content type chosen by
 * extension.
 */
package oracle.dbtools.sdw;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * GET only. The static files of the diagrams and reports (style sheets, scripts, images) the
 * modeler pages load, from the program's datamodeler/web folder on the class path.
 */
@Dispatches(@PathTemplate(value = "/_sdw/modeler/resources/:resourcePath*", methods = "GET"))
@EnabledBy("feature.sdw")
@Provides
public class SDWVisualizationResources extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final String FOLDER = "datamodeler/web/";
    private static final String PREFIX = "/_sdw/modeler/resources/";

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String uri = req.getRequestURI();
        int ind = uri.indexOf(PREFIX);
        // The name is everything after the first occurrence of the prefix:
        // "/ords/_sdw/modeler/resources/css/a.css" gives "css/a.css", which is looked up as
        // "datamodeler/web/css/a.css".
        String path = ind < 0 ? "" : uri.substring(ind + PREFIX.length());
        if (path.isEmpty() || path.contains("..") || path.startsWith("/")) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // getResourceAsStream returns null rather than throwing for a missing file;
        // try-with-resources closes the stream, while the response stream is left to the
        // container.
        try (InputStream in = SDWVisualizationResources.class.getClassLoader().getResourceAsStream(FOLDER + path)) {
            if (in == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            resp.setContentType(contentType(path));
            OutputStream out = resp.getOutputStream();
            in.transferTo(out);
            out.flush();
        }
    }

    private static String contentType(String path) {
        // Lower-casing makes the match case-insensitive, so "LOGO.PNG" is image/png; unknown
        // extensions fall back to application/octet-stream.
        String p = path.toLowerCase();
        if (p.endsWith(".css")) {
            return "text/css";
        } else if (p.endsWith(".js")) {
            return "application/javascript";
        } else if (p.endsWith(".svg")) {
            return "image/svg+xml";
        } else if (p.endsWith(".png")) {
            return "image/png";
        } else if (p.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }
}
