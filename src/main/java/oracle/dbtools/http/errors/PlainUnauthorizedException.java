package oracle.dbtools.http.errors;

/**
 * An {@link UnauthorizedException} whose error page offers no sign-in link: the client must
 * answer the challenges with other credentials.
 */
public class PlainUnauthorizedException extends UnauthorizedException {

    public PlainUnauthorizedException(UnauthorizedException existing) {
        // Built from an existing exception. ResponseRenderer checks for this type to leave out the
        // sign-in link.
        super(existing);
    }

    private static final long serialVersionUID = 1L;
}
