package oracle.dbtools.launcher.executable.jar;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.launcher.zip.EZipBuilder;

/**
 * Streams a zip that keeps the entries of an optional source zip, replaces entries that share a
 * name with a resource, and appends the remaining resources.
 */
class MutatedZip extends FilterInputStream {
    
    /**
     * Create a new instance of a mutant Zip file. A mutant zip is similar to a normal zip file,
     * only that different content than what was present in the original zip may have been added
     * or replaced.
     * 
     * @param clock A clock which needs to be passed down to the underlying zip implementation. 
     * @param zip Optional zip stream for the basis of our output.
     * @param resources The new content we want to put into the zip.
     * @throws IOException
     */
    MutatedZip(Clock clock, InputStream zip, Resources resources) throws IOException {
        super(mutate(clock, zip, resources));
    }

    private static InputStream mutate(Clock clock, InputStream zip, Resources resources) throws IOException {
        ZipInputStream compressed = null;
        EZipBuilder builder = EZipBuilder.builder(clock);
        try  {
            // Names of resources not yet written. Each name is removed once it has replaced a
            // same-named entry, and whatever is left is appended at the end.
            List<String> doesNotExist = new ArrayList<>();
            for (String entry : resources) {
                doesNotExist.add(entry);
            }
            ZipEntry zipEntry = null;
            // With no source zip, the output holds only the resources.
            if (zip != null) {
                compressed = new ZipInputStream(zip);
                zipEntry = compressed.getNextEntry();
                while (zipEntry != null) {
                    String name = zipEntry.getName();
                    // If the source zip repeats a name, only the first occurrence is replaced.
                    // Later ones are copied unchanged because the name has already been removed.
                    if (doesNotExist.contains(name)) {
                        Resource updatedResource = resources.resource(name);
                        builder.addEntry(name, updatedResource.content());
                        doesNotExist.remove(name);
                    }
                    else {
                        // Passes the zip stream positioned at this entry's data, so the original
                        // bytes are copied.
                        builder.addEntry(name, compressed);
                    }
                    zipEntry = compressed.getNextEntry();
                }
            }
            // Appended in the iteration order of resources.
            for (String mustAdd: doesNotExist) {
                Resource newResource = resources.resource(mustAdd);
                builder.addEntry(newResource.name(), newResource.content());
            }
            return builder.build();
        }
        finally {
            // compressed is still null when no source zip was given.
            EZipBuilder.close(compressed);
        }
    }
}
