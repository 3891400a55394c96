package oracle.dbtools.common.headers;

import java.time.Instant;
import java.util.Objects;

/**
 * The version of an HTTP entity, as its {@code ETag} and {@code Last-Modified} headers tell it.
 * Either may be missing; {@link #NO_VERSION} has neither.
 */
public final class HttpEntityVersion {
    /**
     * @param entityTag    the entity tag, or {@code null}
     * @param lastModified when the entity was last modified, or {@code null}
     */
    public HttpEntityVersion(final String entityTag, final Instant lastModified) {
        this.entityTag = entityTag;
        this.lastModified = lastModified;
    }

    /**
     * The version of an entity that tells none.
     */
    public static final HttpEntityVersion NO_VERSION = new HttpEntityVersion(null, null);

    /**
     * @return the entity tag, or {@code null}
     */
    public String entityTag() {
        return entityTag;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof HttpEntityVersion)) {
            return false;
        }
        final HttpEntityVersion other = (HttpEntityVersion) obj;
        // Compares both fields exactly, unlike matches, which compares only one: equal versions
        // always match, but matching versions need not be equal.
        return Objects.equals(entityTag, other.entityTag) && Objects.equals(lastModified, other.lastModified);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityTag, lastModified);
    }

    /**
     * @return when the entity was last modified, or {@code null}
     */
    public Instant lastModified() {
        return lastModified;
    }

    /**
     * Tells whether the other version is the same version of the entity: their entity tags are
     * compared when both have one, else their modification times when both have one. Versions
     * that tell nothing (such as {@link #NO_VERSION} and {@code null}) match only each other, and
     * versions with nothing in common to compare do not match.
     */
    public boolean matches(final HttpEntityVersion other) {
        // A null argument behaves exactly like NO_VERSION.
        final HttpEntityVersion that = other == null ? NO_VERSION : other;
        // Entity tags take precedence: ("a", t) and ("b", t) do not match although their times
        // agree, while ("a", t) and (null, t) match on their times.
        if (entityTag != null && that.entityTag != null) {
            return entityTag.equals(that.entityTag);
        }
        if (lastModified != null && that.lastModified != null) {
            return lastModified.equals(that.lastModified);
        }
        // Reached when no field is set on both sides, as with ("a", null) and (null, t), which do
        // not match.
        return isEmpty() && that.isEmpty();
    }

    @Override
    public String toString() {
        if (isEmpty()) {
            return "(no version)";
        }
        final StringBuilder b = new StringBuilder();
        if (entityTag != null) {
            b.append("ETag: ").append(entityTag);
        }
        if (lastModified != null) {
            if (b.length() > 0) {
                b.append(", ");
            }
            b.append("Last-Modified: ").append(lastModified);
        }
        return b.toString();
    }

    private boolean isEmpty() {
        return entityTag == null && lastModified == null;
    }

    private final String entityTag;
    private final Instant lastModified;
}
