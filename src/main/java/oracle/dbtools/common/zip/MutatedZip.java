package oracle.dbtools.common.zip;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Clock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Streams a copy of a zip in which one entry has new content; the entry is added at the end when
 * the zip has none of that name. Both given streams are read in full when the instance is created,
 * and are not closed.
 */
public class MutatedZip extends FilterInputStream {

    /**
     * Creates the mutated copy.
     *
     * @param zip the zip to copy
     * @param name the name of the entry to replace or add
     * @param content the new content of the entry
     * @throws IOException if a stream cannot be read
     */
    public MutatedZip(InputStream zip, String name, InputStream content) throws IOException {
        super(mutate(zip, name, content));
    }

    private static InputStream mutate(InputStream zip, String name, InputStream content) throws IOException {
        // Entries are rebuilt rather than copied raw: each keeps only its name and content, and is
        // stamped with the current UTC time.
        final ZipBuilder builder = ZipBuilder.builder(Clock.systemUTC());
        boolean replaced = false;
        final ZipInputStream entries = new ZipInputStream(zip);
        for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
            // only the first entry of the name is replaced, any repeat is copied as it is
            if (!replaced && name.equals(entry.getName())) {
                builder.addEntry(name, content);
                replaced = true;
            } else {
                // Passing the ZipInputStream copies only the current entry, as it reports end of
                // stream at the entry's end.
                builder.addEntry(entry.getName(), entries);
            }
        }
        // No entry matched, so the new one goes after all copied entries.
        if (!replaced) {
            builder.addEntry(name, content);
        }
        // The whole zip is held in memory, so memory use grows with its size.
        return builder.build();
    }
}
