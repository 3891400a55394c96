package oracle.dbtools.launcher.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Clock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds a zip in memory, one entry at a time. Entries are stamped with the time of the clock.
 */
public class EZipBuilder {

    private final ByteArrayOutputStream bytes;
    private final Clock clock;
    private final ZipOutputStream zip;

    private EZipBuilder(Clock clock) {
        this.clock = clock;
        this.bytes = new ByteArrayOutputStream();
        this.zip = new ZipOutputStream(bytes);
    }

    /**
     * Adds an entry. A name ending with a slash is a folder, and its content is not read. The
     * content stream is read to its end but not closed, as it may carry further entries.
     *
     * @param name the entry name.
     * @param content the content.
     * @return this builder.
     * @throws IOException if the content cannot be read.
     */
    public EZipBuilder addEntry(String name, InputStream content) throws IOException {
        // putNextEntry throws ZipException for a name that was already added.
        ZipEntry entry = new ZipEntry(name);
        // Zip stores times at two-second resolution, so a fixed clock gives identical entries on
        // every build.
        entry.setTime(clock.millis());
        zip.putNextEntry(entry);
        // isDirectory is true exactly when the name ends with "/".
        if (!entry.isDirectory()) {
            drain(content, zip);
        }
        zip.closeEntry();
        return this;
    }

    /**
     * Finishes the zip.
     *
     * @return a stream over the zip.
     * @throws IOException if the zip cannot be finished.
     */
    public InputStream build() throws IOException {
        // Closing writes the central directory. Calling addEntry or build again afterwards fails
        // with an IOException because the stream is closed.
        zip.close();
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    public static EZipBuilder builder(Clock clock) {
        return new EZipBuilder(clock);
    }

    /**
     * Closes quietly; a null argument is ignored.
     *
     * @param closeable the stream to close.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more can be done with a stream that fails to close
            }
        }
    }

    /**
     * Copies a stream to its end into another; neither is closed.
     *
     * @param in the stream to read.
     * @param out the stream to write.
     * @return the number of bytes copied.
     * @throws IOException if reading or writing fails.
     */
    public static long drain(InputStream in, OutputStream out) throws IOException {
        // Reads until the end of the stream. The returned count can exceed the int range.
        return in.transferTo(out);
    }
}
