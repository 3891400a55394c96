package oracle.dbtools.common.identifiers;

/**
 * Identifies the tenant that a request is served for, for example in logs and traces. Its text
 * form is its {@link Object#toString()}.
 */
public interface TenantIdentifier {
}
