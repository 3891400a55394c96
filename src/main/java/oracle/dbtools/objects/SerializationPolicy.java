package oracle.dbtools.objects;

/**
 * Whether a property of an {@link ImmutableBean} is serialized.
 */
public enum SerializationPolicy {
    /** The property is always serialized, even when {@code null} */
    ALWAYS,
    /** The property is never serialized */
    NEVER
}
