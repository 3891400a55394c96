package oracle.dbtools.http.etags;

import oracle.dbtools.common.headers.QuotedStringValue;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Digests;
import oracle.dbtools.plugin.api.servlet.EntityTag;

/**
 * Builds an entity tag from text. By default the text is digested and the tag is the Base64 of the
 * digest; with {@code digest(false)} the text is the tag. A tag is strong unless made weak.
 */
public class EntityTagBuilder implements EntityTag.Builder {

    /**
     * Digesting is on by default, so the length of the tag does not grow with the text.
     */
    private boolean digest = true;
    private EntityTag.Strength strength = EntityTag.Strength.STRONG;
    private final StringBuilder text = new StringBuilder();

    public EntityTagBuilder() {
    }

    @Override
    public EntityTagBuilder append(CharSequence text) {
        // Null adds nothing to the tag.
        if (text != null) {
            this.text.append(text);
        }
        return this;
    }

    @Override
    public EntityTag build() {
        // The text is kept after build, so later appends extend it and a second build covers all
        // of it.
        String value = text.toString();
        if (digest) {
            value = Base64.byteArrayToBase64(Digests.builder().digest(value).build());
        }
        return new EntityTagImpl(value, strength);
    }

    @Override
    public EntityTagBuilder digest(boolean digest) {
        this.digest = digest;
        return this;
    }

    @Override
    public EntityTagBuilder strength(EntityTag.Strength strength) {
        // Null falls back to strong, the default.
        this.strength = strength == null ? EntityTag.Strength.STRONG : strength;
        return this;
    }

    /**
     * An entity tag as written in a header: {@code "value"}, or {@code W/"value"} when weak. Tags
     * are compared by their values (the weak comparison of RFC 7232).
     */
    private static final class EntityTagImpl implements EntityTag {

        private final EntityTag.Strength strength;
        private final String text;
        private final String value;

        private EntityTagImpl(String value, EntityTag.Strength strength) {
            this.value = value;
            this.strength = strength;
            // Quoted once here. toString, length, charAt and subSequence all act on this header
            // form.
            String quoted = QuotedStringValue.encode(value);
            this.text = strength == EntityTag.Strength.WEAK ? "W/" + quoted : quoted;
        }

        @Override
        public char charAt(int index) {
            return text.charAt(index);
        }

        @Override
        public boolean equals(Object obj) {
            // Strength is ignored, so W/"a" equals "a" and any EntityTag with the same value.
            // hashCode uses the value alone to stay consistent with this.
            return obj instanceof EntityTag && value.equals(((EntityTag) obj).value());
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public int length() {
            return text.length();
        }

        @Override
        public EntityTag.Strength strength() {
            return strength;
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return text.subSequence(start, end);
        }

        @Override
        public String toString() {
            return text;
        }

        @Override
        public String value() {
            return value;
        }
    }
}
