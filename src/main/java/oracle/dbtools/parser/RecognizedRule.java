package oracle.dbtools.parser;

/**
 * A rule recognized partially over the tokens [X,Y): its first pos symbols derive them. The
 * weight ranks it among the rules recognized where parsing stopped.
 */
public class RecognizedRule implements Comparable<RecognizedRule> {
	public String head;
	public String[] rhs;
	public int pos;
	public int X;
	public int Y;
	public long weight;
	private final Parser parser;

	public RecognizedRule(Parser parser, String head, String[] rhs, int pos, int X, int Y, long weight) {
		this.parser = parser;
		this.head = head;
		this.rhs = rhs;
		this.pos = pos;
		this.X = X;
		this.Y = Y;
		this.weight = weight;
	}

	/**
	 * The same recognition shown with another right side; a null head keeps the head.
	 */
	public RecognizedRule(RecognizedRule src, String[] rhs, String head) {
		// pos is clipped to the new right side, so a shorter rhs still yields a marker inside it
		// or at its end.
		this(src.parser, head == null ? src.head : head, rhs, Math.min(src.pos, rhs.length), src.X, src.Y, src.weight);
	}

	/**
	 * Another rule of the parser at the same place, given in symbol indexes.
	 */
	public RecognizedRule(RecognizedRule src, int pos, int[] rhs, int head) {
		this(src.parser, src.parser.allSymbols[head], names(src.parser, rhs), Math.min(pos, rhs.length), src.X, src.Y, src.weight);
	}

	private static String[] names(Parser parser, int[] symbols) {
		String[] ret = new String[symbols.length];
		for (int i = 0; i < symbols.length; i++) {
			ret[i] = parser.allSymbols[symbols[i]];
		}
		return ret;
	}

	/**
	 * Whether the next symbol expected is a quoted terminal.
	 */
	public boolean isKeyword() {
		return pos < rhs.length && rhs[pos].startsWith("'");
	}

	/**
	 * Heavier rules first, then by text.
	 */
	@Override
	public int compareTo(RecognizedRule o) {
		if (weight != o.weight) {
			return weight < o.weight ? 1 : -1;
		}
		return toString().compareTo(o.toString());
	}

	@Override
	public boolean equals(Object obj) {
		// Equal means same weight and same text. hashCode uses the text alone, which agrees with
		// that.
		return obj instanceof RecognizedRule && compareTo((RecognizedRule) obj) == 0;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(head);
		sb.append(':');
		for (int i = 0; i < rhs.length; i++) {
			// For a: b c with pos 1 this gives "a: b ! c", and with pos 2 it gives "a: b c !".
			sb.append(i == pos ? " ! " : " ").append(rhs[i]);
		}
		if (pos == rhs.length) {
			sb.append(" !");
		}
		return sb.toString();
	}
}
