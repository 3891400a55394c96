package oracle.dbtools.common.ecid;

import oracle.dbtools.common.identifiers.RequestIdentifier;
import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.common.util.Identifiers;

/**
 * An execution context identifier: the identifier of a request that follows its processing
 * across components (this server, the database, an upstream proxy).
 */
public final class ECID extends CharSequenceMixin implements RequestIdentifier {
    /**
     * Private, so instances come only from from and random.
     */
    private ECID(final CharSequence text) {
        super(text);
    }

    /**
     * @return the identifier of the text given, or {@code null} for {@code null}.
     */
    public static ECID from(final CharSequence text) {
        if (text == null) {
            return null;
        }
        // An existing ECID is returned as it is rather than wrapped again.
        if (text instanceof ECID) {
            return (ECID) text;
        }
        return new ECID(text);
    }

    /**
     * @return a new identifier that cannot be guessed.
     */
    public static ECID random() {
        return new ECID(Identifiers.randomIdentifier());
    }

    private static final long serialVersionUID = 1L;
}
