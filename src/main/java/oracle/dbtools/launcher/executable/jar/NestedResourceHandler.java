/*
 * Opens connections for URLs in the "exejar" scheme by handing them to the nearest
 * NestedJarClassLoader found on the current thread's context class loader chain.
 */
package oracle.dbtools.launcher.executable.jar;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class NestedResourceHandler extends URLStreamHandler {
    static final String PROTOCOL = "exejar";

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return jarClassLoader().resource(u);
    }

    private static NestedJarClassLoader jarClassLoader() {
        // The search starts at the context class loader and walks up through its parents.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        while (cl != null && !(cl instanceof NestedJarClassLoader))
            cl = cl.getParent();

        if (cl instanceof NestedJarClassLoader) {
            return (NestedJarClassLoader) cl;
        }
        // When no loader in the chain matches, the context loader's description goes into the
        // exception.
        throw new IllegalStateException(Thread.currentThread().getContextClassLoader().toString());
    }

    private NestedResourceHandler() {
    }

    /**
     * The private constructor means every exejar URL shares this single handler.
     */
    static final NestedResourceHandler INSTANCE = new NestedResourceHandler();
}
