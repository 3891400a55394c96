package oracle.dbtools.common.locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Determines the locales users prefer, from the {@code Accept-Language} header of their requests.
 */
public interface LocalePreferences {
    /**
     * The shared instance, for code that has none injected.
     */
    LocalePreferences INSTANCE = new LocalePreferencesProvider();

    /**
     * @return the preference the request states, {@link LocalePreference#DEFAULT} when it states
     *         none (or there is no request).
     */
    LocalePreference preference(HttpServletRequest request);

    /**
     * @return the preference the value of an {@code Accept-Language} header states,
     *         {@link LocalePreference#DEFAULT} when it states none.
     */
    LocalePreference preference(String acceptLanguage);
}
