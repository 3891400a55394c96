/*
 * Drives OAuthTokenEndpoint.doPost through dynamic proxies that stand in for the provider, the
 * log, the role principals and the servlet request and response. It checks that an authorization
 * code or a refresh token yields an access token for one client and an INVALID_GRANT error for
 * another. post builds fresh stubs on each call and captures the response body in a StringWriter.
 * The stubs make the two clients differ only in the database id their lookup returns.
 */
package oracle.dbtools.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.RoleBasedPrincipals;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Codes and refresh tokens of /oauth/token, each issued under scott's approval of the client
 * "mine": the approval of a client here has the client's id.
 */
class OAuthTokenEndpointTest {

    /** Not public, so that its proxy is made in this package and reaches the provider's types. */
    interface Provider extends OAuthProvider {
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, BiFunction<Method, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> answer.apply(method, args));
    }

    private static String post(String clientId, Map<String, String> form) {
        OAuthProvider provider = proxy(Provider.class, (method, args) -> switch (method.getName()) {
            case "getClientFromIdentifier" -> {
                OAuthClient client = new OAuthClient();
                client.clientId = (String) args[0];
                // The client "mine" gets database id 1, the same id as the approval the token
                // lookup returns. Every other client gets 10.
                client.dbId = "mine".equals(args[0]) ? BigDecimal.ONE : BigDecimal.TEN;
                yield client;
            }
            // Any code or token resolves to a session and an APPROVED approval carrying id 1,
            // whoever sends it.
            case "sessionAndApprovalByToken" -> Pair.pair(new Session(BigDecimal.ONE, "scott"), new OAuthApproval(OAuthProviderImpl.Status.APPROVED, BigDecimal.ONE, "scott"));
            // Answers approved for whichever client it is asked about, with that client's own id,
            // so this check alone cannot tell the two clients apart.
            case "checkForExistingApproval" -> new OAuthApproval(OAuthProviderImpl.Status.APPROVED, ((OAuthClient) args[1]).dbId, (String) args[0]);
            case "createUserSession" -> BigDecimal.ONE;
            default -> null;
        });
        // isLoggable returns a primitive boolean, so it must answer false rather than null, which
        // would throw. Every other log call returns null.
        Log log = proxy(Log.class, (method, args) -> "isLoggable".equals(method.getName()) ? false : null);
        OAuthTokenEndpoint endpoint = new OAuthTokenEndpoint(log, null, null, proxy(RoleBasedPrincipals.class, (method, args) -> null),
            new AccessTokensFactory(new TimeDuration(1, TimeUnit.HOURS), null, log), provider);
        StringWriter body = new StringWriter();
        // getRemoteUser stands for the authenticated client id, and getParameter reads the form
        // map. A key that is absent from the form yields null.
        endpoint.doPost(proxy(HttpServletRequest.class, (method, args) -> switch (method.getName()) {
            case "getRemoteUser" -> clientId;
            case "getParameter" -> form.get(args[0]);
            default -> null;
        }), proxy(HttpServletResponse.class, (method, args) -> "getWriter".equals(method.getName()) ? new PrintWriter(body) : null));
        return body.toString();
    }

    @Test
    void codesAndRefreshTokensAreRedeemedOnlyByTheClientTheyWereIssuedTo() {
        for (Map<String, String> form : List.of(Map.of("grant_type", "authorization_code", "code", "c"),
            Map.of("grant_type", "refresh_token", "refresh_token", "r"))) {
            // For each grant the owning client must get a body containing access_token, and the
            // other client must get an OAuthException whose error is INVALID_GRANT. The form is
            // the assertion message, so a failure names the grant.
            assertTrue(post("mine", form).contains("\"access_token\""), form.toString());
            assertEquals(OAuthException.Error.INVALID_GRANT, assertThrows(OAuthException.class, () -> post("other", form)).error(), form.toString());
        }
    }
}
