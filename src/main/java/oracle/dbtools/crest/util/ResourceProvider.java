package oracle.dbtools.crest.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Opens resources below a base folder. A location that is not a file there is looked up on the
 * class path.
 */
public class ResourceProvider {

    private final String basePath;

    public ResourceProvider(String basePath) {
        // A null base is stored as "", which sends every lookup straight to the class path.
        this.basePath = basePath == null ? "" : basePath;
    }

    /**
     * Returns null when the resource is found nowhere.
     */
    public InputStream getResourceAsStriam(String location) {
        File file = new File(basePath, location);
        // The file is tried only when a base is set and the file is a regular file; folders and
        // missing files fall through to the class path.
        if (!basePath.isEmpty() && file.isFile()) {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                // The file can disappear between the isFile test and the open. That case returns
                // null without trying the class path.
                return null;
            }
        }
        // Class loader names take no leading slash, so "/conf/a.xml" is looked up as "conf/a.xml".
        String name = location.startsWith("/") ? location.substring(1) : location;
        return ResourceProvider.class.getClassLoader().getResourceAsStream(name);
    }
}
