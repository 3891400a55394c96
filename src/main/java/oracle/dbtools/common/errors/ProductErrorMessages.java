package oracle.dbtools.common.errors;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Creates {@link ProductErrorMessage}s from a message class. The message class names its bundle
 * (as {@link TranslatableMessage} does) and holds a key constant for each text of each error,
 * named and valued {@code PREFIX_NNNNN_MESSAGE}, {@code PREFIX_NNNNN_CAUSE} and
 * {@code PREFIX_NNNNN_ACTION}; the prefix found there is the prefix of the error's identifier.
 */
public final class ProductErrorMessages {

    private ProductErrorMessages() {
    }

    /**
     * Starts a product error message.
     *
     * @param messages the message class.
     * @param number   the number of the error.
     * @return the {@link Builder}.
     * @throws IllegalArgumentException if the class holds no message key for the number.
     */
    public static Builder from(final Class<?> messages, final int number) {
        // The number is matched as Integer.toString writes it. For example, 123 gives
        // "_123_MESSAGE", which finds FOO_123_MESSAGE but not FOO_00123_MESSAGE.
        final String suffix = "_" + number + MESSAGE;
        // Only the names are searched. If several constants match, whichever getDeclaredFields
        // lists first is used.
        for (final Field field : messages.getDeclaredFields()) {
            final int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && field.getType() == String.class && field.getName().endsWith(suffix)) {
                try {
                    // This lets private constants of the message class be read too.
                    field.setAccessible(true);
                    final String key = (String) field.get(null);
                    // The prefix comes from the constant's value, not its name. For example, the
                    // value "ABC_123_MESSAGE" with suffix "_123_MESSAGE" gives "ABC".
                    final String prefix = key.substring(0, key.length() - suffix.length());
                    return new Builder(messages, prefix, number);
                } catch (final IllegalAccessException | RuntimeException e) {
                    throw new IllegalArgumentException(field.toString(), e);
                }
            }
        }
        throw new IllegalArgumentException(messages.getName() + ": " + number);
    }

    /**
     * Builds a {@link ProductErrorMessage}.
     */
    public static final class Builder {
        private Builder(final Class<?> messages, final String prefix, final int number) {
            this.messages = messages;
            this.prefix = prefix;
            this.number = number;
        }

        /**
         * Builds the message.
         *
         * @return the {@link ProductErrorMessage}.
         */
        public ProductErrorMessage build() {
            // All three keys share one base. Prefix "ABC" and number 123 give ABC_123_MESSAGE,
            // ABC_123_CAUSE and ABC_123_ACTION.
            final ProductErrorMessage.Identifier id = ProductErrorMessage.Identifier.of(prefix, number);
            final String base = prefix + '_' + number;
            final Translatable message = new TranslatableMessage(messages, base + MESSAGE, "", messageArguments);
            final Translatable cause = new TranslatableMessage(messages, base + CAUSE, "", causeArguments);
            final Translatable action = new TranslatableMessage(messages, base + ACTION, "", actionArguments);
            return new Impl(id, message, cause, action);
        }

        /**
         * Sets the arguments of the cause's text.
         *
         * @param arguments the arguments.
         * @return this builder.
         */
        public Builder cause(final Object... arguments) {
            // Only the cause takes arguments. The message and action always use none. The array is
            // kept as given, not copied.
            this.causeArguments = arguments;
            return this;
        }

        private final Object[] actionArguments = new Object[0];
        private Object[] causeArguments = new Object[0];
        private final Object[] messageArguments = new Object[0];
        private final Class<?> messages;
        private final int number;
        private final String prefix;
    }

    private static final class Impl implements ProductErrorMessage {
        private Impl(final Identifier id, final Translatable message, final Translatable cause,
                final Translatable action) {
            this.id = id;
            this.message = message;
            this.cause = cause;
            this.action = action;
        }

        @Override
        public Translatable action() {
            return action;
        }

        @Override
        public Translatable cause() {
            return cause;
        }

        @Override
        public Identifier id() {
            return id;
        }

        @Override
        public Translatable message() {
            return message;
        }

        @Override
        public String toString() {
            return id + ": " + message;
        }

        private final Translatable action;
        private final Translatable cause;
        private final Identifier id;
        private final Translatable message;
    }

    private static final String ACTION = "_ACTION";
    private static final String CAUSE = "_CAUSE";
    private static final String MESSAGE = "_MESSAGE";
}
