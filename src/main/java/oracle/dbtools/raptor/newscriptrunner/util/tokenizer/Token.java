package oracle.dbtools.raptor.newscriptrunner.util.tokenizer;

/**
 * A token of a command line: its type, its text as typed, its value and where it stands.
 */
public class Token {

	/** Kinds of token. */
	public enum Type {
		/** A word, which may start with '-'. */
		SYMBOL,
		/** A quoted string; its value is the text between the quotes. */
		LITERAL,
		/** One of the characters = : , ; ( ). */
		PUNCTUATION
	}

	private final Type type;
	private final String line;
	private final int start;
	private final int end;
	private final String value;

	/**
	 * start and end must lie within line, because getRawValue cuts line with them.
	 */
	public Token(Type type, String line, int start, int end, String value) {
		this.type = type;
		this.line = line;
		this.start = start;
		this.end = end;
		this.value = value;
	}

	public Type getType() {
		return type;
	}

	/**
	 * The value: the text for words and punctuation, the text between the quotes for literals.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * The text as typed, quotes included.
	 */
	public String getRawValue() {
		// For 'it''s' this gives 'it''s', while getValue gives it's. An unclosed literal has no
		// closing quote here.
		return line.substring(start, end);
	}

	/**
	 * Offset of the first character in the line.
	 */
	public int getStart() {
		return start;
	}

	/**
	 * Offset just past the last character in the line.
	 */
	public int getEnd() {
		return end;
	}

	/**
	 * The whole command line the token comes from.
	 */
	public String getLine() {
		return line;
	}

	@Override
	public String toString() {
		// Offsets are shown half-open: start included, end excluded.
		return type + "[" + start + "," + end + ")" + value;
	}
}
