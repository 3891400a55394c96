package oracle.dbtools.signin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.entrypoint.LocalWebApplication;

/**
 * The sign-in form, its check and sign-out: the status cookie and CSRF token of the form, the
 * session cookie of a signed in user, and its removal.
 */
class SignInTest {

    @TempDir
    static Path config;
    private static LocalWebApplication app;

    @BeforeAll
    static void start() throws Exception {
        app = new LocalWebApplication(config);
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    private static HttpTester.Response get(String uri, String cookie) throws Exception {
        HttpTester.Request request = LocalWebApplication.request("GET", uri);
        if (cookie != null) {
            request.setHeader("Cookie", cookie);
        }
        return app.send(request);
    }

    private static HttpTester.Response check(String statusCookie, String form) throws Exception {
        HttpTester.Request request = LocalWebApplication.request("POST", "/ords/sign-in/check");
        request.setHeader("Cookie", statusCookie);
        request.setHeader("Content-Type", "application/x-www-form-urlencoded");
        request.setContent(form);
        return app.send(request);
    }

    /** The name=value of the cookie a response sets. */
    private static String cookie(HttpTester.Response response, String name) {
        return response.getValuesList("Set-Cookie").stream().filter(c -> c.startsWith(name + "="))
            .map(c -> c.substring(0, c.indexOf(';'))).findFirst().orElse(null);
    }

    @Test
    void signInWithTheFormThenSignOut() throws Exception {
        HttpTester.Response form = get("/ords/sign-in/", null);
        assertEquals(200, form.getStatus());
        String csrf = form.get("CSRF-Token");
        assertTrue(form.getContent().contains("value=\"" + csrf + "\""), form.getContent());
        String status = cookie(form, "__sign_on_status__");

        HttpTester.Response failed = check(status, "j_username=scott&j_password=lion&csrf_token=" + csrf);
        assertEquals(401, failed.getStatus());
        assertEquals("http://localhost/ords/sign-in/?username=scott&r=sign-in/success", failed.get("Location"));

        HttpTester.Response signedIn = check(status, "j_username=scott&j_password=tiger&csrf_token=" + csrf);
        assertEquals("http://localhost/ords/sign-in/success", signedIn.get("Location"));
        String session = cookie(signedIn, "__ords_sid__");
        assertNotNull(session, signedIn.getValuesList("Set-Cookie").toString());
        assertTrue(get("/ords/_/session", session).getContent().contains("\"user_id\":\"scott\""));

        HttpTester.Response signedOut = get("/ords/signed-out/", session);
        assertEquals(302, signedOut.getStatus());
        assertEquals("http://localhost/ords/sign-in/?r=sign-in/success#signed-out", signedOut.get("Location"));
        assertTrue(signedOut.getValuesList("Set-Cookie").stream().anyMatch(c -> c.startsWith("__ords_sid__=;") && c.contains("Max-Age=0")));
    }

    @Test
    void checkNeedsTheStatusCookieAndItsCSRFToken() throws Exception {
        HttpTester.Response form = get("/ords/sign-in/", null);
        String status = cookie(form, "__sign_on_status__");
        assertEquals(400, check("other=1", "j_username=scott&j_password=tiger&csrf_token=" + form.get("CSRF-Token")).getStatus());
        HttpTester.Response forged = check(status, "j_username=scott&j_password=tiger&csrf_token=forged");
        assertEquals(400, forged.getStatus());
        assertEquals(null, cookie(forged, "__ords_sid__"));
    }

    @Test
    void signedInUserGoesWhereTheFormWasAskedToSendThemWithinTheServer() throws Exception {
        HttpTester.Response form = get("/ords/sign-in/?r=_sdw/", null);
        assertEquals(200, form.getStatus());
        HttpTester.Response signedIn = check(cookie(form, "__sign_on_status__"), "j_username=scott&j_password=tiger&csrf_token=" + form.get("CSRF-Token"));
        assertEquals("http://localhost/ords/_sdw/", signedIn.get("Location"));

        assertEquals(400, get("/ords/sign-in/?r=http://elsewhere.example/", null).getStatus());
        assertEquals(400, get("/ords/sign-in/?r=../../x", null).getStatus());
        assertEquals("http://localhost/ords/signed-out/", get("/ords/sign-out", null).get("Location"));
    }
}
