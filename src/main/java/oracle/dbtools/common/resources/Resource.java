package oracle.dbtools.common.resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * A named piece of content, such as a file on the class path.
 */
public interface Resource {

    /**
     * Opens the content. The caller closes the stream.
     *
     * @return the content
     * @throws IOException if the content cannot be read
     */
    InputStream inputStream() throws IOException;
}
