package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/**
 * An id given by its text, such as the name of a connection property; ids of the same text, in
 * any case, are equal.
 */
public class TextId implements Id {

	private final String text;

	public TextId(String text) {
		// Text must not be null; equals and hashCode use it.
		this.text = text;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TextId && ((TextId) obj).text.equalsIgnoreCase(text);
	}

	@Override
	public int hashCode() {
		// Ids equal ignoring case, such as "user" and "USER", hash alike through the upper-case
		// text.
		return text.toUpperCase(Locale.US).hashCode();
	}

	@Override
	public String toString() {
		return text;
	}
}
