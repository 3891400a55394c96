package oracle.dbtools.signin;

import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/**
 * "Bad Request" (400): a request of sign-in/exchange lacks a field or header, has a field or
 * header of the wrong value, or carries a code that its authenticator rejects.
 */
class BadTokenExchangeRequestException extends BadRequestException {

    /**
     * @param missing true if the field or header is missing, false if its value is wrong
     * @param name the name of the field or header
     */
    BadTokenExchangeRequestException(final boolean missing, final String name) {
        // Missing selects message 27001 and a wrong value selects 27002. Both take the name as the
        // message argument and as the subject of the reason.
        super(Reason.reason(name, SignInErrors.from(missing ? SignInErrors.ORDS_27001_MESSAGE : SignInErrors.ORDS_27002_MESSAGE, name)));
    }

    /**
     * @param code the number of the error, whose message is the ORDS_<i>code</i>_MESSAGE entry of
     *        {@link SignInErrors}
     */
    BadTokenExchangeRequestException(final int code) {
        // The message key is built from the number: 27005 gives "ORDS_27005_MESSAGE". Nothing here
        // checks that SignInErrors has such an entry.
        super(Reason.reason(null, SignInErrors.from("ORDS_" + code + "_MESSAGE")));
    }

    private static final long serialVersionUID = 1L;
}
