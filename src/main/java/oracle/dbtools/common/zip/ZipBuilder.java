package oracle.dbtools.common.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Clock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds a zip in memory, one entry at a time. Entries are stamped with the time of the clock.
 */
public class ZipBuilder {

    private final ByteArrayOutputStream bytes;
    private final Clock clock;
    private final ZipOutputStream zip;

    private ZipBuilder(Clock clock) {
        this.clock = clock;
        this.bytes = new ByteArrayOutputStream();
        // The zip is written into the byte buffer; nothing reaches a caller until build().
        this.zip = new ZipOutputStream(bytes);
    }

    /**
     * Adds an entry. A name ending with a slash is a folder, and its content is not read. The
     * content stream is read to its end but not closed, as it may carry further entries.
     *
     * @param name the entry name
     * @param content the content
     * @return this builder
     * @throws IOException if the content cannot be read
     */
    public ZipBuilder addEntry(String name, InputStream content) throws IOException {
        final ZipEntry entry = new ZipEntry(name);
        // Times come from the given clock rather than the system, so a fixed Clock gives fixed
        // entry times.
        entry.setTime(clock.millis());
        zip.putNextEntry(entry);
        // ZipEntry.isDirectory is true for a name ending in "/", so folder entries stay empty and
        // the content stream is left unread.
        if (!entry.isDirectory()) {
            content.transferTo(zip);
        }
        zip.closeEntry();
        return this;
    }

    /**
     * Finishes the zip.
     *
     * @return a stream over the zip
     * @throws IOException if the zip cannot be finished
     */
    public InputStream build() throws IOException {
        // close() writes the central directory, without which the bytes are no complete zip;
        // afterwards no entry can be added.
        zip.close();
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    public static ZipBuilder builder(Clock clock) {
        return new ZipBuilder(clock);
    }
}
