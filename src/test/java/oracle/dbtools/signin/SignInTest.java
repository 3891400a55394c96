/*
 * All tests share one server over an emulator pool, with scott added as a user, and start requests
 * the landing page once before any test. Getting sign-in/ returns a CSRF token in a header and in
 * the form, and sets the __sign_on_status__ cookie. Posting to sign-in/check with that cookie and
 * token signs in and sets __ords_sid__, which opens /_/session until signed-out/ clears it.
 * Location headers are absolute, so they are compared with base.
 */
package oracle.dbtools.signin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;
import oracle.dbtools.common.install.InstallConstants;

/**
 * The sign-in form, its check and sign-out on the server that serve starts, for a user of "config
 * user add", after a request has been mapped to the emulator pool: the status cookie and CSRF token
 * of the form, the session cookie of a signed in user, and its removal.
 */
class SignInTest {

    @TempDir
    static Path config;
    private static Program.Server server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        server = new Program(config).emulatorPool("signin").user("scott", "tiger", InstallConstants.ORDS_SQLDEV_ROLE).serve();
        // The port is known only after serve, so base is built here.
        base = "http://localhost:" + server.port() + "/ords/";
        assertEquals(200, server.get("/ords/_/landing").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static HttpResponse<String> get(String path, String cookie) throws Exception {
        HttpRequest.Builder request = server.request(path);
        // A null cookie sends the request without a Cookie header.
        return server.send(cookie == null ? request : request.header("Cookie", cookie));
    }

    private static HttpResponse<String> check(String statusCookie, String form) throws Exception {
        return server.send(server.request("/ords/sign-in/check").header("Cookie", statusCookie)
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    /** The name=value of the cookie a response sets. */
    private static String cookie(HttpResponse<String> response, String name) {
        // Takes the first Set-Cookie that starts with name= and cuts it at its first semicolon, so
        // "__ords_sid__=abc; Path=/" gives "__ords_sid__=abc"; it gives null when no such cookie
        // is set.
        return response.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith(name + "="))
            .map(c -> c.substring(0, c.indexOf(';'))).findFirst().orElse(null);
    }

    private static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse(null);
    }

    @Test
    void signInWithTheFormThenSignOut() throws Exception {
        HttpResponse<String> form = get("/ords/sign-in/", null);
        assertEquals(200, form.statusCode());
        // get() throws if the header is absent, failing the test.
        String csrf = form.headers().firstValue("CSRF-Token").get();
        // The same token is in the form as a hidden value.
        assertTrue(form.body().contains("value=\"" + csrf + "\""), form.body());
        String status = cookie(form, "__sign_on_status__");

        HttpResponse<String> failed = check(status, "j_username=scott&j_password=lion&csrf_token=" + csrf);
        assertEquals(401, failed.statusCode());
        // A wrong password gives 401 and sends the user back to the form, keeping the user name
        // and the default return path.
        assertEquals(base + "sign-in/?username=scott&r=sign-in/success", location(failed));

        HttpResponse<String> signedIn = check(status, "j_username=scott&j_password=tiger&csrf_token=" + csrf);
        // The right password redirects to that return path.
        assertEquals(base + "sign-in/success", location(signedIn));
        String session = cookie(signedIn, "__ords_sid__");
        assertNotNull(session, signedIn.headers().toString());
        // The session cookie alone identifies scott.
        assertTrue(get("/ords/_/session", session).body().contains("\"user_id\":\"scott\""));

        HttpResponse<String> signedOut = get("/ords/signed-out/", session);
        assertEquals(302, signedOut.statusCode());
        assertEquals(base + "sign-in/?r=sign-in/success#signed-out", location(signedOut));
        // Sign-out clears the cookie with an empty value and Max-Age=0.
        assertTrue(signedOut.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("__ords_sid__=;") && c.contains("Max-Age=0")));
    }

    @Test
    void aFailedSignInSendsTheUserNameBackEncoded() throws Exception {
        HttpResponse<String> form = get("/ords/sign-in/", null);
        String csrf = form.headers().firstValue("CSRF-Token").get();
        HttpResponse<String> failed = check(cookie(form, "__sign_on_status__"), "j_username=smith%26sons&j_password=x&csrf_token=" + csrf);
        // The encoded %26 of the user name stays encoded in the Location.
        assertEquals(base + "sign-in/?username=smith%26sons&r=sign-in/success", location(failed));
    }

    @Test
    void checkNeedsTheStatusCookieAndItsCSRFTokenAndSendsUsersOnlyWithinTheServer() throws Exception {
        // r=_sdw/ sets where a successful sign-in goes.
        HttpResponse<String> form = get("/ords/sign-in/?r=_sdw/", null);
        String status = cookie(form, "__sign_on_status__");
        String csrf = form.headers().firstValue("CSRF-Token").get();
        // Without the status cookie, the check gives 400 even with a right password and token.
        assertEquals(400, check("other=1", "j_username=scott&j_password=tiger&csrf_token=" + csrf).statusCode());
        HttpResponse<String> forged = check(status, "j_username=scott&j_password=tiger&csrf_token=forged");
        assertEquals(400, forged.statusCode());
        // A forged token gives no session cookie.
        assertNull(cookie(forged, "__ords_sid__"));
        assertEquals(base + "_sdw/", location(check(status, "j_username=scott&j_password=tiger&csrf_token=" + csrf)));

        // A return path to another host or one climbing out with ../ is refused.
        assertEquals(400, get("/ords/sign-in/?r=http://elsewhere.example/", null).statusCode());
        assertEquals(400, get("/ords/sign-in/?r=../../x", null).statusCode());
        // Sign-out without a session still redirects to signed-out/.
        assertEquals(base + "signed-out/", location(get("/ords/sign-out", null)));
    }
}
