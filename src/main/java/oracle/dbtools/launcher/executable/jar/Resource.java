package oracle.dbtools.launcher.executable.jar;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A named entry and its content, read in full when the resource is created.
 */
class Resource implements HasSize {

    private final byte[] content;
    private final String name;

    /**
     * Reads the content to its end; the stream is not closed, as it may carry further entries.
     *
     * @param name the entry name.
     * @param content the content.
     * @throws IOException if the content cannot be read.
     */
    Resource(String name, InputStream content) throws IOException {
        this.name = name;
        // The whole content is held in memory, so a large entry costs its full size.
        this.content = content.readAllBytes();
    }

    /**
     * @return a new stream over the content.
     */
    InputStream content() {
        // Each call returns an independent stream starting at the first byte.
        return new ByteArrayInputStream(content);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Resource)) {
            return false;
        }
        Resource other = (Resource) obj;
        // Equal only when both the name and every byte match. hashCode uses the same two fields.
        return name.equals(other.name) && Arrays.equals(content, other.content);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + Arrays.hashCode(content);
    }

    /**
     * @return the entry name.
     */
    String name() {
        return name;
    }

    @Override
    public int size() {
        return content.length;
    }

    @Override
    public String toString() {
        return "Resource [name=" + name + ", size=" + content.length + "]";
    }
}
