package oracle.dbtools.http.errors;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.HttpMessages;

/**
 * A request for a service that is switched off by configuration. It is answered as "Not Found"
 * (404), with a reason saying the service is disabled.
 */
public class DisabledException extends NotFoundException {

    public DisabledException() {
        // The reason's target is "service"; the message is translatable, with an English fallback
        // text and no arguments.
        super(Reason.reason("service", new TranslatableMessage(HttpMessages.class, HttpMessages.DisabledService,
                "The requested service has been disabled", new Object[0])));
    }

    private static final long serialVersionUID = 1L;
}
