package oracle.dbtools.http.errors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * "Unauthorized" (401): the request needs credentials. The response carries one
 * WWW-Authenticate header for each challenge the client may answer.
 */
public class UnauthorizedException extends ServletResponseException {

    private final List<AuthenticationChallenge<?>> challenges;

    public UnauthorizedException(Throwable cause, AuthenticationChallenge<?>[] challenges, Reason... reasons) {
        super(401, USER_ERROR, cause, reasons);
        // The array is copied, so later changes to it do not change the headers. A null array
        // means no challenges.
        this.challenges = challenges == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(challenges));
    }

    /**
     * @param existing the failure whose challenges and reasons are taken over
     */
    protected UnauthorizedException(UnauthorizedException existing) {
        super(existing.problem());
        // The list is shared with the existing failure, not copied.
        this.challenges = existing.challenges;
    }

    /**
     * @return the challenges sent to the client
     */
    public Iterable<AuthenticationChallenge<?>> challenges() {
        return challenges;
    }

    @Override
    public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        HttpServletResponse resp = (HttpServletResponse) response;
        // One header per challenge, in array order. Null entries are skipped.
        for (AuthenticationChallenge<?> challenge : challenges) {
            if (challenge != null) {
                resp.addHeader(HttpHeader.WWW_AUTHENTICATE.text(), challenge(challenge));
            }
        }
        // The headers are added first, then the base sets 401 and returns false so the body is
        // still rendered.
        return super.service(request, response);
    }

    /**
     * The scheme, followed by the parameters when there are any, for example
     * {@code Basic realm="Sign in"}.
     */
    private static String challenge(AuthenticationChallenge<?> challenge) {
        Object parameters = challenge.parameters();
        // Missing or blank parameters give the bare scheme, for example {@code Bearer}.
        String text = parameters == null ? "" : parameters.toString().trim();
        return text.isEmpty() ? challenge.scheme() : challenge.scheme() + " " + text;
    }

    private static final long serialVersionUID = 1L;
}
