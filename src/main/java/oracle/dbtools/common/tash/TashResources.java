package oracle.dbtools.common.tash;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.util.IOStreamsProvider;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Loads {@link TashTemplate}s from {@link Resources}.
 */
public class TashResources {

    /**
     * Templates are read and compiled again on every call, not cached.
     */
    public TashResources(final Log log, final Resources resources) {
        this.log = log;
        this.resources = resources;
    }

    /**
     * Loads and compiles a template.
     *
     * @param path the path of the template in the resources.
     * @return the {@link TashTemplate}.
     * @throws IOException if there is no such resource or it can't be read.
     */
    public TashTemplate template(final String path) throws IOException {
        final Resource resource = resources.get(path);
        // A missing resource becomes FileNotFoundException, so callers handle it as any other
        // IOException.
        if (resource == null) {
            throw new FileNotFoundException(path);
        }
        final String text;
        // The stream is closed even when reading fails.
        try (InputStream in = resource.inputStream()) {
            text = IOStreamsProvider.getInstance().asString(in);
        }
        log.finest("Loaded template: " + path);
        return TashTemplatesProvider.INSTANCE.template(text, path);
    }

    private final Log log;
    private final Resources resources;
}
