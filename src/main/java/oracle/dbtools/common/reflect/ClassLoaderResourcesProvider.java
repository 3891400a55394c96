/*
 * Looks up class path resources through the current thread's context class loader and wraps each
 * URL found in a ClassLoaderResource. get normalizes a single path and requires exactly one match,
 * while getAll passes the path unchanged and returns every match. I/O failures from the class
 * loader are rethrown as unrecoverable exceptions.
 */
package oracle.dbtools.common.reflect;

import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.uri.URISandbox;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The {@link ClassLoaderResourcesProvider} service is a basic implementation of
 * the {@link ClassLoaderResources} service.
 * 
 */
@Provides
public class ClassLoaderResourcesProvider implements ClassLoaderResources {

    /**
     * The {@link ClassLoaderResourcesProvider} constructor intended for use
     * within a dependency injection framework.
     */
    @Inject
    public ClassLoaderResourcesProvider() {
    }

    /**
     * Any key is looked up by its toString form; a null key is rejected with NullPointerException.
     */
    @Override
    public Resource get(final Object key) {
        if (key == null)
            throw new NullPointerException();
        return this.get(key.toString());
    }

    @Override
    public Resource get(String path) {
        // Normalizing first means only sandbox-accepted paths reach the class loader, in the
        // relative form resource names use.
        path = normalize(path);

        // Check class loader for matching entry
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        try {
            final Enumeration<URL> urls = classLoader.getResources(path);
            // No match returns null rather than throwing.
            if (!urls.hasMoreElements())
                return null;
            
            final URL url = urls.nextElement();
            // A second match makes the name ambiguous on the class path; it is logged at WARNING
            // and then thrown as unrecoverable, so callers never get an arbitrary pick.
            if (urls.hasMoreElements()) {
                final Exception ex = new DuplicateResourceInClassPathException(path);
                LOG.log(Level.WARNING, ex.getMessage(), ex);
                throw UnrecoverableException.unrecoverable(ex);
            }

            return new ClassLoaderResource(path, url);

        } catch (final IOException e) {
            throw UnrecoverableException.unrecoverable(e);
        }
    }

    /**
     * Unlike get, the path is not normalized, so a leading slash reaches getResources as given. No
     * match gives an empty list, and results keep the class loader's enumeration order.
     */
    @Override
    public Iterable<Resource> getAll(final String path) {
        final List<Resource> resources = new ArrayList<Resource>();
        
        // Check class loader for matching entry
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        
        try {
            final Enumeration<URL> urls = classLoader.getResources(path);
            while (urls.hasMoreElements()) {
                final URL url = urls.nextElement();
                final Resource resource = new ClassLoaderResource(path, url);
                resources.add(resource);
            }
            
            return resources;
            
        } catch (final IOException e) {
            throw UnrecoverableException.unrecoverable(e);
        }
    }

    private static String normalize(String path) {
        final URI uri = ROOT.uri(path);
        // A path for which the sandbox yields no URI is rejected with IllegalArgumentException.
        if (uri == null)
            throw new IllegalArgumentException(path);
        String absPath = uri.getPath();
        // The leading slash is dropped because class loader resource names are relative; a
        // sandboxed URI path of /a/b.txt is looked up as a/b.txt.
        if (absPath.startsWith("/"))
            absPath = absPath.substring(1);
        return absPath;
    }

    private static final Logger LOG = Logger.getLogger("oracle.dbtools");

    private static final URISandbox ROOT = URISandbox.sandbox(URIs.create("/"));

}
