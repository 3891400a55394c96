package oracle.dbtools.crest.model.persistence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Base of the configurations kept as properties files: copies values into a configuration map and
 * writes a map back as properties.
 */
public abstract class ConfigurationFileLoader {


    /**
     * Copies every entry of values into target.
     */
    protected void loadProps(Map values, Map target) {
        if (values != null) {
            target.putAll(values);
        }
    }

    /**
     * The file is created or overwritten, and the stream is closed even when store throws.
     */
    protected void storeMap(Map map, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            toProperties(map).store(out, null);
        }
    }

    protected void storeMap(Map map, Writer out) throws IOException {
        toProperties(map).store(out, null);
    }

    /**
     * Writes the map of this configuration to modelconfig.properties in the working folder.
     */
    public void writePropertyFile() {
        // The target folder is the JVM working directory, taken from the user.dir system property.
        createDefaultFile(new File(System.getProperty("user.dir"))); //NOT !10n
    }

    protected abstract void createDefaultFile(File directory);

    private static Properties toProperties(Map map) {
        Properties props = new Properties();
        for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            // Entries with a null key or value are dropped, and other types are written as
            // String.valueOf text, e.g. Integer 5 gives "5".
            if (entry.getKey() != null && entry.getValue() != null) {
                props.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return props;
    }
}
