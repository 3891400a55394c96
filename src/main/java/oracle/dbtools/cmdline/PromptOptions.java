package oracle.dbtools.cmdline;

import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * One choice offered by a {@link Prompt}: the text shown for it and the settings that choosing it
 * gives.
 */
public class PromptOptions {

    private PromptOptions(final Translatable message, final Map<String, String> options) {
        this.message = message;
        this.options = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return the text shown for the choice
     */
    public Translatable getMessage() {
        return message;
    }

    /**
     * @return the settings that choosing it gives, by name
     */
    public Map<String, String> getOptions() {
        return options;
    }

    private final Translatable message;
    private final Map<String, String> options;

    public static class Builder {

        public PromptOptions build() {
            return new PromptOptions(message, options.build());
        }

        public Builder message(final Translatable message) {
            this.message = message;
            return this;
        }

        /**
         * @param keysValuePairs setting names each followed by its value
         * @return this builder
         */
        public Builder options(final String... keysValuePairs) {
            for (int i = 0; i + 1 < keysValuePairs.length; i += 2) {
                options.add(keysValuePairs[i], keysValuePairs[i + 1]);
            }
            return this;
        }

        private Translatable message;
        private final ImmutableMap.Builder<String, String> options = Immutables.maps().builder();
    }
}
