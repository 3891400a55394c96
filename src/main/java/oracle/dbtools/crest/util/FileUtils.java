package oracle.dbtools.crest.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.stream.Stream;

/**
 * File name and folder helpers.
 */
public class FileUtils {

    /**
     * Only static helpers; the private constructor keeps the class from being instantiated.
     */
    private FileUtils() {
    }

    /**
     * The name without its last extension: "t1.xml" gives "t1". A name without a dot is returned
     * as it is.
     */
    public static String removeExt(String fileName) {
        if (fileName == null) {
            return null;
        }
        int pos = fileName.lastIndexOf('.');
        // pos > 0 keeps a name whose only dot is its first character whole, so ".project" is
        // returned unchanged rather than as "".
        if (pos > 0) {
            return fileName.substring(0, pos);
        }
        return fileName;
    }

    /**
     * Copies the folder with everything under it; existing files are replaced.
     */
    public static void copyFolder(Path source, Path destination) throws IOException {
        try (Stream<Path> paths = Files.walk(source)) {
            for (Iterator<Path> it = paths.iterator(); it.hasNext();) {
                Path from = it.next();
                // Resolving the relative path as a string lets source and destination live on
                // different file systems; resolving a Path from another provider would throw.
                Path to = destination.resolve(source.relativize(from).toString());
                if (Files.isDirectory(from)) {
                    Files.createDirectories(to);
                } else {
                    // Files.walk visits a folder before its contents, so this is usually a no-op.
                    // When source is a single file the relative path is empty and the file is
                    // copied onto destination itself.
                    Files.createDirectories(to.getParent());
                    Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
