package oracle.dbtools.common;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * An exception whose message can be rendered in the locale of whoever reads it.
 */
public interface TranslatableException {

    /**
     * The message of this exception.
     *
     * @return the {@link Translatable} message.
     */
    Translatable getTranslatableMessage();
}
