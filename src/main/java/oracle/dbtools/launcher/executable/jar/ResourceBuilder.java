/*
 * A Builder fed with named content streams one at a time before build(), as JarProcessor does
 * while reading a jar.
 */
package oracle.dbtools.launcher.executable.jar;

import java.io.IOException;
import java.io.InputStream;

interface ResourceBuilder<T> extends Builder<T> {
    ResourceBuilder<T> resource(String name, InputStream content) throws IOException;
}
