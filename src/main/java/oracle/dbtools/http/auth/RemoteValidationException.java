/*
 * Signals failed remote validation as forbidden. Its only constructor attaches a reason keyed
 * "URL" whose message is the ACLFilterNotPassed entry of HttpMessages.
 */
package oracle.dbtools.http.auth;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;

/**
 * Thrown when remote ACL validation fails
 */
public class RemoteValidationException extends ForbiddenException {
	
	private static final long serialVersionUID = -8904667861028931988L;

	public RemoteValidationException() {
        super(Reason.reason("URL", new TranslatableMessage(HttpMessages.class, "ACLFilterNotPassed", "")));
    }
}
