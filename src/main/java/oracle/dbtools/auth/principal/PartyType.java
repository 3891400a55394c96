package oracle.dbtools.auth.principal;

/**
 * The kind of party that a principal stands for.
 */
public enum PartyType {
    /**
     * A person.
     */
    USER,
    /**
     * A client application, such as an OAuth client.
     */
    CLIENT_APPLICATION,
    /**
     * The holder of an access token granting scopes.
     */
    SCOPE
}
