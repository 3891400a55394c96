package oracle.dbtools.signin;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The answer of sign-in/token once the session cookie is set: a redirect (303 See Other) to the
 * path the access token names, within the tenant the token signs in to.
 */
class SignInTokenResponse {

    SignInTokenResponse(final HttpServletRequest request, final HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    /**
     * After the 303 the body is set to zero length and the buffer is flushed. This commits the
     * response, so nothing written later is sent.
     */
    void write(final AccessTokenPayload payload) throws IOException {
        RedirectScope.TENANT.redirect(request, response, SEE_OTHER, payload.redirectPath);
        response.setContentLength(0);
        response.flushBuffer();
    }

    private final HttpServletRequest request;
    private final HttpServletResponse response;

    /**
     * 303 See Other.
     */
    private static final int SEE_OTHER = 303;
}
