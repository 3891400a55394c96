package oracle.dbtools.oauth;

import java.math.BigDecimal;

/**
 * A user's approval of a client, as stored in the database: its status (null when no approval
 * exists), its id and, while a request for it is pending, the id of the pending request.
 */
class OAuthApproval {
    /**
     * Package-visible and final, so it is read both directly and through getStatus.
     */
    final OAuthProviderImpl.Status status;
    private final BigDecimal id;
    private final String username;
    private BigDecimal pendingId;

    OAuthApproval(OAuthProviderImpl.Status status, BigDecimal id, String username) {
        this.status = status;
        this.id = id;
        this.username = username;
    }

    OAuthProviderImpl.Status getStatus() {
        return status;
    }

    BigDecimal getId() {
        return id;
    }

    String getUsername() {
        return username;
    }

    BigDecimal getPendingId() {
        return pendingId;
    }

    /**
     * The only field that changes after construction; it stays null until a pending request is
     * recorded.
     */
    void setPendingId(BigDecimal pendingId) {
        this.pendingId = pendingId;
    }

    @Override
    public String toString() {
        return "OAuthApproval [status=" + status + ", id=" + id + ", username=" + username + ", pendingId=" + pendingId + "]";
    }
}
