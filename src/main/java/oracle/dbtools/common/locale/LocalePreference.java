package oracle.dbtools.common.locale;

import java.util.Collections;
import java.util.Locale;

/**
 * The locales a user prefers, most preferred first.
 */
public interface LocalePreference extends oracle.dbtools.plugin.api.i18n.LocalePreference {
    /**
     * The preference of a user who states none: it holds no locale, so the default localization
     * applies.
     */
    LocalePreference DEFAULT = new LocalePreferenceImpl(Collections.<Locale>emptyList());
}
