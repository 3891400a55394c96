package oracle.dbtools.http.transport;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.settings.HttpSettings;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.annotations.TransportPolicy;

/**
 * Checks that a request came over the transport a resource requires. A request is secure when it
 * came over HTTPS; a request the filters recognized as forwarded from HTTPS counts as secure. With
 * {@code security.verifySSL} off, as a host without HTTPS sets it, any transport is accepted.
 */
@Provides
@ApplicationScoped
public class TransportValidation {

    /**
     * Captured once at construction; validate never rereads the setting.
     */
    private final boolean verifySSL;

    @Inject
    TransportValidation(@Named(HttpSettings.SECURITY_VERIFY_SSL) boolean verifySSL) {
        this.verifySSL = verifySSL;
    }

    /**
     * @param request a request
     * @param policy the transport the resource requires, null for any
     * @throws ForbiddenException if the resource requires a secure transport and the request did
     *         not come over one
     */
    public void validate(HttpServletRequest request, TransportPolicy policy) throws ForbiddenException {
        // A request is refused only when all three conditions hold. With verifySSL off, a null or
        // non-SECURE policy, or isSecure true, it passes. Writing SECURE == policy keeps a null
        // policy from throwing.
        if (verifySSL && TransportPolicy.SECURE == policy && !request.isSecure()) {
            throw new ForbiddenException(Reason.reason("transport", new TranslatableMessage(HttpMessages.class, HttpMessages.InsecureTransport,
                "The resource can only be accessed over HTTPS", new Object[0])));
        }
    }
}
