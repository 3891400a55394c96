package oracle.dbtools.plugin.api.i18n;

import java.util.Locale;

/**
 * The locales a user prefers, most preferred first, for example as given by
 * the {@code Accept-Language} header of a request.
 */
public interface LocalePreference extends Iterable<Locale> {
}
