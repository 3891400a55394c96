package oracle.dbtools.common.reflect;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import oracle.dbtools.common.resources.Resource;

/**
 * A resource found on the class path: its name and the URL a class loader gave for it.
 */
public class ClassLoaderResource implements Resource {

    private final String path;
    private final URL url;

    public ClassLoaderResource(String path, URL url) {
        this.path = path;
        this.url = url;
    }

    @Override
    public InputStream inputStream() throws IOException {
        // Each call opens a new stream from the URL, and the caller must close it. A null URL
        // fails here, not at construction.
        return url.openStream();
    }

    /**
     * The name the resource was looked up by.
     *
     * @return the resource name
     */
    public String path() {
        return path;
    }

    @Override
    public String toString() {
        return "ClassLoaderResource [path=" + path + ", url=" + url + "]";
    }

    /**
     * Where the class loader found the resource.
     *
     * @return the URL
     */
    public URL url() {
        return url;
    }
}
