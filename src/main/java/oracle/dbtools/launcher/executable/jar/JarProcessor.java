/*
 * Reads a jar stream entry by entry and passes each entry's name and content to a ResourceBuilder,
 * then returns whatever that builder builds.
 */
package oracle.dbtools.launcher.executable.jar;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

class JarProcessor<T> implements Function<InputStream, T> {
    private final ResourceBuilder<T> builder;

    protected JarProcessor(ResourceBuilder<T> builder) {
        this.builder = builder;
    }

    @Override
    public T apply(InputStream in) {
        try (JarInputStream jarIn = new JarInputStream(in)) {
            // Resetting first lets the same processor be applied to several jars without mixing
            // their entries.
            builder.reset();
            for (JarEntry entry = jarIn.getNextJarEntry(); entry != null; entry = jarIn.getNextJarEntry()) {
                String name = entry.getName();
                // The JarInputStream itself serves as the content; it yields only the current
                // entry's bytes until the next getNextJarEntry call, so a builder must read what
                // it needs inside resource().
                InputStream content = jarIn;
                builder.resource(name, content);
            }
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Runs after the try block has closed the caller's stream.
        return builder.build();
    }
}
