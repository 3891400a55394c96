package oracle.dbtools.standalone;

import java.io.IOException;

import oracle.dbtools.common.TranslatableException;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * The standalone server could not be configured or started. The message is the text of a key of
 * {@link StandaloneMessages}, formatted with the arguments given.
 */
public class StandaloneException extends IOException implements TranslatableException {

	/**
	 * The id and arguments are kept so the message can be rebuilt for translation; the text passed
	 * to the superclass is formatted once, here.
	 */
	public StandaloneException(String messageId, Throwable cause, Object... arguments) {
		super(StandaloneMessages.format(messageId, arguments), cause);
		this.messageId = messageId;
		this.arguments = arguments;
	}

	@Override
	public Translatable getTranslatableMessage() {
		// Built from the kept id and arguments, not from the text of getMessage().
		return StandaloneMessages.from(messageId, arguments);
	}

	private final Object[] arguments;
	private final String messageId;
	private static final long serialVersionUID = 1L;
}
