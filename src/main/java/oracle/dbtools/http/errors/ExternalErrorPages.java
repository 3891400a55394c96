package oracle.dbtools.http.errors;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import oracle.dbtools.common.util.Template;
import oracle.dbtools.plugin.api.i18n.LocalePreference;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Error pages supplied by the administrator in a folder (setting {@code error.externalPath}), one
 * HTML file per status: {@code 404.html}, or {@code 404_de.html}, {@code 404_fr_CA.html} for the
 * client's preferred languages. A page holds the same placeholders as the built-in error page.
 */
class ExternalErrorPages {

    private final Path folder;
    private final Log log;

    ExternalErrorPages(Log log, Path folder) {
        this.log = log;
        this.folder = folder;
    }

    /**
     * @param status the status of the response
     * @param localePreference the languages the client prefers, in order
     * @return the page for the status in the first preferred language that has one, else the page
     *         for the status, else null
     */
    Template template(int status, LocalePreference localePreference) {
        // A null or missing folder turns external pages off, and the caller then uses the bundled
        // error page.
        if (folder == null || !Files.isDirectory(folder)) {
            return null;
        }
        if (localePreference != null) {
            for (Locale locale : localePreference) {
                if (locale != null && !locale.toString().isEmpty()) {
                    // Locale.toString joins language and country with an underscore, so fr_CA
                    // looks for 404_fr_CA.html. If that file is missing, 404_fr.html is tried
                    // before the next preferred locale.
                    Template template = read(folder.resolve(status + "_" + locale + ".html"));
                    if (template == null && !locale.getCountry().isEmpty()) {
                        template = read(folder.resolve(status + "_" + locale.getLanguage() + ".html"));
                    }
                    if (template != null) {
                        return template;
                    }
                }
            }
        }
        // Reached only when no preferred locale has a page of its own.
        return read(folder.resolve(status + ".html"));
    }

    private Template read(Path page) {
        // A missing path or a directory counts as absent. An unreadable file is logged and also
        // treated as absent, so lookup moves on. Pages are read as UTF-8 on every call.
        if (!Files.isRegularFile(page)) {
            return null;
        }
        try {
            return new Template(new String(Files.readAllBytes(page), StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.warning("Could not read the error page: " + page + ": " + e);
            return null;
        }
    }
}
