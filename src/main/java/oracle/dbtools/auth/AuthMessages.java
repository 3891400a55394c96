package oracle.dbtools.auth;

/**
 * Names the resource bundle oracle.dbtools.auth.AuthMessages, for the messages that give this
 * class as their bundle.
 */
public class AuthMessages
{
	/**
	 * Never made: the class only gives its name to the bundle.
	 */
	private AuthMessages()
	{
	}
}
