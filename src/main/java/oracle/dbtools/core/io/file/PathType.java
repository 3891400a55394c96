package oracle.dbtools.core.io.file;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The {@code PathType} is an enumeration of file system objects that might exist. Typically, these are folders and
 * files. It is typical to use this enumeration to filter operations that lookup or walk the file system for content.
 */
public enum PathType {
    FOLDER,
    FILE;

    /**
     * Does the path {@code path} match this object's system path type?
     *
     * @param path The path
     * @return {@code true} if the {path} has this path type, {code false} otherwise
     */
    public boolean matches(Path path) {
        // Both checks follow symbolic links, and a missing path matches neither constant. FILE
        // matches anything that exists and is not a directory.
        switch (this) {
            case FOLDER:
                return Files.exists(path) && Files.isDirectory(path);
            default:
                return Files.exists(path) && !Files.isDirectory(path);
        }
    }
}
