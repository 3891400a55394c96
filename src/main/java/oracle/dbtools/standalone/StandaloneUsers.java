/*
 * Checks a user's name and password against the credentials file kept beside the standalone
 * server's jetty home and, on a match, gives the user's name and roles. The file's path is worked
 * out once, when the class is made, from the configuration. Each call to authenticate asks the
 * callback handler for the name and password, looks the name up in the realm read from that file,
 * and checks the password. A missing file, failing callbacks, a missing name or password, or an
 * unknown user all give an unknown result; only a wrong password for a known user gives an invalid
 * one.
 */
package oracle.dbtools.standalone;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticator;
import oracle.dbtools.common.credentials.User;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The users of the standalone server, kept in the credentials file beside its jetty home (written
 * by "config user add"), checked for the web application the server serves: a user's name and
 * password give the user's roles.
 */
@Provides
public class StandaloneUsers implements Authenticator {

	@Inject
	public StandaloneUsers(ConfigurationContext conf) {
		Path jettyHome = StandaloneConfiguration.jettyHome(conf);
		// The credentials file is a sibling of the jetty home folder, not inside it; with no jetty
		// home configured the path stays null, and every later call answers unknown.
		this.credentials = jettyHome == null ? null : jettyHome.resolveSibling(StandaloneConfiguration.CREDENTIALS);
	}

	@Override
	public AuthenticationResult authenticate(CallbackHandler callbackHandler) {
		// The file is checked on each call, so users added after start are seen without building
		// this object again.
		if (credentials == null || !Files.exists(credentials)) {
			return AuthenticationResult.unknown();
		}
		NameCallback name = new NameCallback("username");
		PasswordCallback password = new PasswordCallback("password", false);
		try {
			// Both callbacks go in one call, so the handler fills name and password together; a
			// handler that can't answer either one gives unknown, not invalid.
			callbackHandler.handle(new Callback[] { name, password });
		} catch (IOException | UnsupportedCallbackException e) {
			return AuthenticationResult.unknown();
		}
		// The realm is read from the file again for each request, and the password is only looked
		// at once a user of that name is found.
		User user = name.getName() == null || password.getPassword() == null ? null : ModifyUser.realm(credentials).user(name.getName());
		if (user == null) {
			return AuthenticationResult.unknown();
		}
		// The roles of a valid user come from the same file entry as the password it was checked
		// against.
		return user.validate(password.getPassword()) ? AuthenticationResult.valid(user.getName()).add(user.getRoles()).build()
				: AuthenticationResult.invalid();
	}

	private final Path credentials;
}
