/*
 * Unchecked exception that carries a Translatable message and renders it in the default locale
 * each time the message is asked for, so the text follows later changes of the default locale.
 */
package oracle.dbtools.common;

import java.util.Collections;
import java.util.Locale;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Base class of unchecked exceptions carrying a {@link Translatable} message.
 * {@link #getMessage()} gives the message in the default locale.
 */
public abstract class TranslatableExceptionBase extends RuntimeException implements TranslatableException {

    protected TranslatableExceptionBase(final Translatable message) {
        this(message, null);
    }

    protected TranslatableExceptionBase(final Translatable message, final Throwable cause) {
        // The cause goes to RuntimeException, but the overridden getMessage hides the
        // cause-derived text and returns null when no message was given.
        super(cause);
        this.message = message;
    }

    @Override
    public String getLocalizedMessage() {
        return message == null ? null : message.toString(Collections.singletonList(Locale.getDefault()));
    }

    @Override
    public String getMessage() {
        return getLocalizedMessage();
    }

    @Override
    public Translatable getTranslatableMessage() {
        return message;
    }

    private static final long serialVersionUID = 1L;

    private final Translatable message;
}
