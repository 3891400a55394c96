package oracle.dbtools.lsp.dictionary;

import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.lsp.LanguageServer;

/**
 * The names of a document with what they stand for, and the database connection the document
 * is associated with.
 */
public abstract class Registry {
	protected final LanguageServer languageServer;
	/**
	 * Connection string of the associated connection; null when there is none.
	 */
	protected String connStr = null;
	/**
	 * This is replaced whole by analyze.
	 */
	protected Map<Integer, SymbolContext> symbols = new TreeMap<Integer, SymbolContext>();

	protected Registry(LanguageServer languageServer) {
		this.languageServer = languageServer;
	}

	/**
	 * The associated connection: a java.sql.Connection, the SQLException of a failed attempt,
	 * or null.
	 */
	public Object getConnection() {
		// The connection is looked up by string on every call, so the document always sees the
		// server's current entry.
		return connStr == null ? null : languageServer.getConnection(connStr);
	}

	/**
	 * Associates the connection opened in the server under the string; a string that names no
	 * opened connection dissociates the document.
	 */
	public void associateConnection(String connectionString) {
		// The server must hold an entry for the string, either a Connection or a failed attempt's
		// SQLException. Otherwise the document is dissociated.
		if (connectionString != null && languageServer.getConnection(connectionString) != null) {
			connStr = connectionString;
		} else {
			connStr = null;
		}
		// Cached dictionary data is dropped on every call, even for the same string.
		liquidate();
	}

	/**
	 * The string includes any password; redactedConnString is the form for display.
	 */
	public String fullConnString() {
		return connStr;
	}

	public String redactedConnString() {
		return connStr == null ? null : OracleDictionary.redactedConnectString(connStr);
	}

	/**
	 * user@host, for titles.
	 */
	public String abbreviatedConnString() {
		return connStr == null ? null : OracleDictionary.conn2dirName(connStr);
	}

	/**
	 * Forgets what was read from the database.
	 */
	public abstract void liquidate();

	public SymbolContext getSymbol(int pos) {
		// null when no symbol starts at the position.
		return symbols.get(pos);
	}

	public Map<Integer, SymbolContext> getSymbols() {
		return symbols;
	}

	/**
	 * Where the symbol is defined: a Location, or null when that is unknown.
	 */
	public abstract Object locate(SymbolContext symbol);
}
