package oracle.dbtools.auth;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Base class of {@link Authenticator}s.
 */
public abstract class AuthenticatorBase implements Authenticator {

    protected AuthenticatorBase() {
    }

    /**
     * Asks the handler for the callbacks.
     *
     * @param callbackHandler the handler.
     * @param callbacks       the callbacks.
     * @throws IllegalStateException if the handler can't answer them.
     */
    protected void callback(final CallbackHandler callbackHandler, final Callback[] callbacks) {
        // The checked exceptions of handle become unchecked, as authenticate declares none.
        // Subclasses pick the exception types by overriding wrap.
        try {
            callbackHandler.handle(callbacks);
        } catch (final IOException e) {
            throw wrap(e);
        } catch (final UnsupportedCallbackException e) {
            throw wrap(e);
        }
    }

    /**
     * Wraps a failure to ask for the credentials.
     *
     * @param e the failure.
     * @return the exception to throw.
     */
    protected RuntimeException wrap(final IOException e) {
        return new UncheckedIOException(e);
    }

    /**
     * Wraps a failure to ask for the credentials.
     *
     * @param e the failure.
     * @return the exception to throw.
     */
    protected RuntimeException wrap(final UnsupportedCallbackException e) {
        // A handler that can't answer a callback is a setup fault, not wrong credentials, so it
        // surfaces as a state error.
        return new IllegalStateException(e);
    }
}
