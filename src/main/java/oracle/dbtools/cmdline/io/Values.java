package oracle.dbtools.cmdline.io;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;

/**
 * Answers to console prompts, by prompt name, given ahead of the run so that the prompts are not
 * asked.
 */
public final class Values {

    private Values(final Map<String, String> values) {
        this.values = values;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return no answers
     */
    public static Values empty() {
        // Each call builds a new instance with no names.
        return builder().build();
    }

    /**
     * @param name the name of a prompt
     * @return the answer given for it, if any
     */
    public Optional<String> get(final String name) {
        // A name with no answer gives an empty Optional, never null.
        return Optional.ofNullable(values.get(name));
    }

    /**
     * @return the names of the prompts answered
     */
    public Set<String> names() {
        return values.keySet();
    }

    @Override
    public String toString() {
        // Lists only the names, so no answer, secret or not, is printed.
        return "Values " + values.keySet();
    }

    private final Map<String, String> values;

    public static final class Builder {

        private Builder() {
        }

        public Builder add(final String name, final String value) {
            values.add(name, value);
            return this;
        }

        public Values build() {
            return new Values(values.build());
        }

        private final ImmutableMap.Builder<String, String> values = Immutables.maps().builder();
    }
}
