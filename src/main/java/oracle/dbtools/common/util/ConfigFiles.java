package oracle.dbtools.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Path;
import java.util.Properties;

import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Reads and writes configuration files. Files named {@code *.xml} hold properties in the XML
 * form of {@link Properties#storeToXML(OutputStream, String)}, any other file in the text form of
 * {@link Properties#store(Writer, String)}, encoded as UTF-8.
 */
public abstract class ConfigFiles {
    private ConfigFiles() {
        /* prevent instantiation */
    }

    /**
     * Adds the properties held in the file to the given ones.
     */
    public static void load(final Properties properties, final Path file) throws IOException {
        if (isXml(file)) {
            try (InputStream in = Files.inputStream(file)) {
                properties.loadFromXML(in);
            }
        } else {
            try (Reader in = Files.reader(file)) {
                // Properties from the file are added to those already held. A name present in both
                // takes the file's value.
                properties.load(in);
            }
        }
    }

    /**
     * Writes the properties to the file, replacing its content.
     */
    public static void save(final Properties properties, final Path file) throws IOException {
        if (isXml(file)) {
            try (OutputStream out = Files.outputStream(file)) {
                // A null comment means no comment is written into the XML document.
                properties.storeToXML(out, null);
            }
        } else {
            try (Writer out = Files.writer(file)) {
                properties.store(out, null);
            }
        }
    }

    /**
     * @return the settings of the configuration in the XML form of a configuration file.
     */
    public static InputStream toInputStream(final Configuration conf) throws IOException {
        final Properties properties = new SortedProperties();
        for (final String name : conf.propertyNames()) {
            final String value = conf.get(name);
            // Names without a value are left out, because Properties rejects null values with an
            // exception.
            if (value != null) {
                properties.setProperty(name, value);
            }
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        properties.storeToXML(bytes, null);
        // The whole XML document is built in memory before any of it is read.
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    private static boolean isXml(final Path file) {
        final Path name = file.getFileName();
        // The check ignores case, so CONF.XML counts as XML. A path with no file name, such as a
        // root, is never XML.
        return name != null && name.toString().toLowerCase().endsWith(".xml");
    }
}
