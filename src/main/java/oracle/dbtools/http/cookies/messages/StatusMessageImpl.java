/*
 * Holds a status message as a type, a bundle class name, a key and string arguments. `add`
 * flattens these into single-letter entries of a crypto cookie, and `toString` builds the text
 * only when asked, through a `TranslatableMessage` found from the stored class name. Arguments are
 * copied into an unmodifiable list when the message is made, so later changes to the caller's
 * array or iterable don't reach it.
 */
package oracle.dbtools.http.cookies.messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.MultiAssociativeArrays;
import oracle.dbtools.http.cookies.crypto.CryptoCookies;

/**
 * A {@link StatusMessage} kept in a {@link CryptoCookies crypto cookie}: its type ({@code t}), the
 * class naming its bundle ({@code c}), its key ({@code i}) and its arguments ({@code p}).
 */
class StatusMessageImpl implements StatusMessage {

	StatusMessageImpl(CryptoCookies cookies, StatusType type, Class<?> messageClass, String messageId, String... parameters) {
		// The class is kept by name, so a message read back from a cookie can use the other
		// constructor. A null varargs array becomes no arguments.
		this(cookies, type, messageClass.getName(), messageId, parameters == null ? Collections.<String>emptyList() : Arrays.asList(parameters));
	}

	StatusMessageImpl(CryptoCookies cookies, StatusType type, String messageClass, String messageId, Iterable<String> parameters) {
		this.cookies = cookies;
		this.type = type;
		this.messageClass = messageClass;
		this.messageId = messageId;
		List<String> list = new ArrayList<>();
		if (parameters != null) {
			for (String parameter : parameters) {
				list.add(parameter);
			}
		}
		this.parameters = Collections.unmodifiableList(list);
	}

	@Override
	public void add(HttpServletResponse response, String name) {
		MultiAssociativeArrays.Builder<String, String> values = MultiAssociativeArrays.builder();
		values.add(TYPE, type.name()).add(CLASS, messageClass).add(ID, messageId);
		// Each argument becomes its own entry under the same key p. For example, arguments "a" and
		// "b" give p=a and p=b.
		for (String parameter : parameters) {
			values.add(PARAMETER, parameter);
		}
		cookies.add(response, name, values.build());
	}

	@Override
	public String toString() {
		// With no locales given, the JVM default locale is used.
		return toString(Collections.singletonList(Locale.getDefault()));
	}

	@Override
	public String toString(Iterable<Locale> locales) {
		return message().toString(locales);
	}

	@Override
	public StatusType type() {
		return type;
	}

	/**
	 * The bundle is named after the message class; if that class is not to be found, the key is the
	 * text.
	 */
	private TranslatableMessage message() {
		Object[] arguments = parameters.toArray();
		try {
			// Passing false loads the class without initialising it, since it is only used to name
			// the bundle. The lookup uses this class's loader.
			Class<?> bundle = Class.forName(messageClass, false, StatusMessageImpl.class.getClassLoader());
			return new TranslatableMessage(bundle, messageId, messageId, arguments);
		} catch (ClassNotFoundException e) {
			// A class name this loader cannot find falls back to the key as the text, and the
			// arguments are not used.
			return new TranslatableMessage(messageId);
		}
	}

	private final CryptoCookies cookies;
	private final String messageClass;
	private final String messageId;
	private final List<String> parameters;
	private final StatusType type;

	private static final String CLASS = "c";
	private static final String ID = "i";
	private static final String PARAMETER = "p";
	private static final String TYPE = "t";
}
