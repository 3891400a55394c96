/*
 * Keeps a fixed, ordered list of locales that callers iterate over, compare and print, each
 * operation delegating to that one list.
 */
package oracle.dbtools.common.locale;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A preference of the locales given, in the order given.
 */
class LocalePreferenceImpl implements LocalePreference {
    LocalePreferenceImpl(final Iterable<Locale> locales) {
        // Copies the locales so later changes to the given iterable don't alter this preference;
        // the copy is then wrapped read-only.
        final List<Locale> copy = new ArrayList<>();
        for (final Locale locale : locales) {
            copy.add(locale);
        }
        this.locales = Collections.unmodifiableList(copy);
    }

    @Override
    public boolean equals(final Object obj) {
        // Order counts: [fr, en] and [en, fr] are not equal.
        return obj instanceof LocalePreferenceImpl && locales.equals(((LocalePreferenceImpl) obj).locales);
    }

    @Override
    public int hashCode() {
        return locales.hashCode();
    }

    @Override
    public Iterator<Locale> iterator() {
        return locales.iterator();
    }

    @Override
    public String toString() {
        return locales.toString();
    }

    private final List<Locale> locales;
}
