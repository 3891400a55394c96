package oracle.dbtools.oauth;

import java.math.BigDecimal;

/**
 * An OAuth user session: its id and its state, the text form of the principal it was created
 * for.
 */
class Session {
    private final BigDecimal id;
    private final String state;

    Session(BigDecimal id, String state) {
        this.id = id;
        this.state = state;
    }

    BigDecimal getId() {
        return id;
    }

    String getState() {
        return state;
    }

    @Override
    public String toString() {
        // Prints only the id. The state, which is the principal text, is left out of the string
        // form.
        return "Session [id=" + id + "]";
    }
}
