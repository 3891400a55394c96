package oracle.dbtools.auth.sessions;

import java.util.Objects;

/**
 * A token given to a client to prove something on later requests: a sealed text that only this
 * server can make (see {@link SecurityTokens}).
 */
public final class SecurityToken {

    /**
     * What a token proves.
     */
    public enum Kind {
        /**
         * A session with this server's own pages, held in a cookie.
         */
        FIRST_PARTY,
        /**
         * A session used by another site or application.
         */
        THIRD_PARTY,
        /**
         * That a request was made by a page of the session (it guards against cross-site request
         * forgery).
         */
        CSRF
    }

    /**
     * Package-private, so tokens are made only in this package; SecurityTokens.create is the maker
     * shown here.
     */
    SecurityToken(final Kind kind, final String text) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public boolean equals(final Object obj) {
        // Equal only when both kind and text match, so the same text under another kind counts as
        // a different token.
        return obj instanceof SecurityToken && kind == ((SecurityToken) obj).kind
                && text.equals(((SecurityToken) obj).text);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so the two stay consistent.
        return Objects.hash(kind, text);
    }

    public Kind kind() {
        return kind;
    }

    /**
     * The text of the token, as given to the client.
     */
    @Override
    public String toString() {
        return text;
    }

    private final Kind kind;
    private final String text;
}
