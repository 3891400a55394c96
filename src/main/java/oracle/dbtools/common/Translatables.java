package oracle.dbtools.common;

import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Creates {@link Translatable} instances.
 */
public final class Translatables {

    private Translatables() {
    }

    /**
     * Wraps text that is shown as it is in every locale.
     *
     * @param text the text.
     * @return the {@link Translatable}.
     */
    public static Translatable notTranslatable(final String text) {
        // Shown the same in every locale, with no bundle lookup.
        return new TranslatableMessage(text);
    }

    /**
     * The message that a {@link TranslatableText} annotation names.
     *
     * @param text the annotation.
     * @return the {@link Translatable}, null if text is null.
     */
    public static Translatable valueOf(final TranslatableText text) {
        if (text == null) {
            return null;
        }
        // The default text is empty, so a missing bundle or key shows the key. The cast hands the
        // arguments over as the varargs array itself.
        return new TranslatableMessage(text.type(), text.id(), "", (Object[]) text.arguments());
    }
}
