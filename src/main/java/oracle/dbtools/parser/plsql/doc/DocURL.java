package oracle.dbtools.parser.plsql.doc;

/**
 * Where the syntax diagram of a grammar symbol is documented.
 */
public class DocURL {
	public final String symbol;
	public final String url;

	public DocURL(String symbol, String url) {
		this.symbol = symbol;
		this.url = url;
	}

	@Override
	public String toString() {
		// Symbol and URL, separated by a single space.
		return symbol + " " + url;
	}
}
