package oracle.dbtools.common.identifiers;

/**
 * Identifies a request, for example in logs and error reports. Its text form is its
 * {@link Object#toString()}.
 */
public interface RequestIdentifier {
}
