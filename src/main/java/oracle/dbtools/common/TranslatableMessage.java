package oracle.dbtools.common;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A message held as a resource bundle key plus its arguments, and rendered in the locale asked
 * for only when it is shown. The bundle is named after the class given, as the message classes
 * (for example {@link CommonMessages}) name their bundles.
 */
public class TranslatableMessage implements Translatable, Serializable {

    /**
     * Creates a message whose text is looked up in the bundle named after {@code bundle}.
     *
     * @param bundle      the class naming the resource bundle.
     * @param key         the key of the message in the bundle.
     * @param defaultText the text used when the bundle or key can't be found, may be empty.
     * @param arguments   the {@link MessageFormat} arguments of the message.
     */
    public TranslatableMessage(final Class<?> bundle, final String key, final String defaultText,
            final Object... arguments) {
        // The class name and loader are kept instead of the class so the message can be
        // serialized. The loader is transient, so after deserialization it is null and the system
        // class loader is used.
        this.bundle = bundle == null ? null : bundle.getName();
        this.loader = bundle == null ? null : bundle.getClassLoader();
        this.key = key;
        this.defaultText = defaultText;
        // A null arguments array becomes an empty one.
        this.arguments = arguments == null ? NO_ARGUMENTS : arguments;
    }

    /**
     * Creates a message that is the same text in every locale.
     *
     * @param text the text.
     */
    public TranslatableMessage(final String text) {
        this.bundle = null;
        this.loader = null;
        this.key = null;
        this.defaultText = text;
        this.arguments = NO_ARGUMENTS;
    }

    /**
     * The arguments of this message.
     *
     * @return the arguments, never null.
     */
    public Object[] arguments() {
        // A copy, so callers cannot change this message's arguments. The copy is shallow.
        return arguments.clone();
    }

    /**
     * The same message with other arguments.
     *
     * @param arguments the {@link MessageFormat} arguments of the message.
     * @return the message with the arguments.
     */
    public TranslatableMessage using(final Object... arguments) {
        return new TranslatableMessage(bundle, loader, key, defaultText, arguments);
    }

    private TranslatableMessage(final String bundle, final ClassLoader loader, final String key, final String defaultText,
            final Object... arguments) {
        this.bundle = bundle;
        this.loader = loader;
        this.key = key;
        this.defaultText = defaultText;
        this.arguments = arguments == null ? NO_ARGUMENTS : arguments;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TranslatableMessage)) {
            return false;
        }
        final TranslatableMessage other = (TranslatableMessage) obj;
        // The loader is not compared, so the same bundle name from two class loaders gives equal
        // messages.
        return Objects.equals(bundle, other.bundle) && Objects.equals(key, other.key)
                && Objects.equals(defaultText, other.defaultText) && Arrays.equals(arguments, other.arguments);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals.
        return Objects.hash(bundle, key, defaultText) * 31 + Arrays.hashCode(arguments);
    }

    /**
     * The key of this message in its bundle.
     *
     * @return the key, null for a message that is not translated.
     */
    public String key() {
        return key;
    }

    /**
     * Renders this message in the default locale.
     */
    @Override
    public String toString() {
        return toString(Arrays.asList(Locale.getDefault()));
    }

    /**
     * Renders this message in the first of the locales that its bundle has a translation for, or
     * else in the bundle's base language.
     *
     * @param locales the locales in order of preference.
     * @return the text.
     */
    @Override
    public String toString(final Iterable<Locale> locales) {
        // Untranslated messages return their text unformatted, which may be null.
        if (bundle == null) {
            return defaultText;
        }
        final String pattern = pattern(locales);
        if (pattern == null) {
            // With no pattern, an empty default gives the key itself: key "X" with default ""
            // renders as "X".
            return defaultText == null || defaultText.isEmpty() ? key : format(defaultText);
        }
        return format(pattern);
    }

    private String format(final String pattern) {
        try {
            // A malformed pattern throws IllegalArgumentException; the raw pattern is then shown,
            // placeholders included.
            return MessageFormat.format(pattern, arguments);
        } catch (final IllegalArgumentException e) {
            return pattern;
        }
    }

    private String pattern(final Iterable<Locale> locales) {
        if (locales != null) {
            for (final Locale locale : locales) {
                final ResourceBundle resources = bundle(locale);
                // The root bundle has an empty language and is skipped here, so later locales are
                // still tried. For [de, fr] with only fr and root files, de gets root and is
                // skipped, and fr matches.
                if (resources != null && resources.getLocale().getLanguage().equals(locale.getLanguage())) {
                    final String pattern = string(resources);
                    if (pattern != null) {
                        return pattern;
                    }
                }
            }
        }
        // Only after every preferred locale has failed is the base language used.
        final ResourceBundle resources = bundle(Locale.ROOT);
        return resources == null ? null : string(resources);
    }

    private ResourceBundle bundle(final Locale locale) {
        try {
            // NO_FALLBACK stops the lookup from trying the default locale; the lookup still walks
            // from the locale to its parents and then to root.
            return ResourceBundle.getBundle(bundle, locale,
                    loader == null ? ClassLoader.getSystemClassLoader() : loader, NO_FALLBACK);
        } catch (final MissingResourceException e) {
            return null;
        }
    }

    private String string(final ResourceBundle resources) {
        try {
            return resources.getString(key);
        } catch (final MissingResourceException e) {
            return null;
        }
    }

    private static final Object[] NO_ARGUMENTS = new Object[0];
    private static final ResourceBundle.Control NO_FALLBACK = ResourceBundle.Control
            .getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);
    private static final long serialVersionUID = 1L;

    private final Object[] arguments;
    private final String bundle;
    private final String defaultText;
    private final String key;
    private final transient ClassLoader loader;
}
