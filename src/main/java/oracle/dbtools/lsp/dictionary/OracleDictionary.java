/*
 * Builds, for each token position of a parsed SQL or PL/SQL document, what the name there stands
 * for, and keeps it in the inherited symbol map. analyze reads declarations from the parse tree,
 * then table references typed through objectTypes, then marks other tokens spelled like a declared
 * name as uses. Object types come from all_objects on the associated connection and stay cached
 * until liquidate, which associateConnection calls. locate turns a symbol into a place in the
 * document or into a DDL file written to the workspace.
 */
package oracle.dbtools.lsp.dictionary;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.dbtools.lsp.BackgroundParser;
import oracle.dbtools.lsp.LanguageServer;
import oracle.dbtools.lsp.features.Location;
import oracle.dbtools.lsp.features.Position;
import oracle.dbtools.lsp.features.Range;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;

/**
 * The names of a SQL or PL/SQL document: declared variables, parameters and program units, the
 * uses of those names, and the tables and views it refers to, typed from the data dictionary of
 * the associated connection.
 */
public class OracleDictionary extends Registry {
	/**
	 * Name of the workspace folder holding the definitions read from databases.
	 */
	public static final String dictFolder = "dbdict";

	/**
	 * Gives locate the document URI and the token ranges of declarations.
	 */
	private final BackgroundParser parser;
	/**
	 * Object types read from the dictionary, by OWNER.NAME.
	 */
	private final Map<String, String[]> objectTypes = new HashMap<String, String[]>();

	public OracleDictionary(LanguageServer languageServer, BackgroundParser parser) {
		super(languageServer);
		this.parser = parser;
	}

	/**
	 * Reads the names of the parsed document.
	 */
	public void analyze(List<LexerToken> src, ParseNode root) {
		// Keyed by token position, so iteration follows document order; the second pass may
		// overwrite an entry, the third never does.
		Map<Integer, SymbolContext> ret = new TreeMap<Integer, SymbolContext>();
		// Upper-cased names mapped to their first declaration; putIfAbsent keeps the earliest one
		// in descendants order when a name is declared twice.
		Map<String, SymbolContext> declared = new HashMap<String, SymbolContext>();
		for (ParseNode n : root.descendants()) {
			// The n.from < n.to test skips empty nodes, which have no token to name.
			if (n.contains("decl_id") && n.from < n.to) {
				String name = src.get(n.from).content;
				String type = "VARIABLE";
				ParseNode p = n.parent();
				if (p != null) {
					// The last sibling holding a type wins; its tokens joined give e.g.
					// VARCHAR2(10).
					for (ParseNode sibling : p.children()) {
						if (sibling.contains("constrained_type") || sibling.contains("unconstrained_type")) {
							type = text(src, sibling);
						}
					}
					// A procedure, function, cursor or exception heading overrides any type found
					// above.
					if (p.contains("procedure_heading")) {
						type = "PROCEDURE";
					} else if (p.contains("function_heading")) {
						type = "FUNCTION";
					} else if (p.contains("cursor_decl")) {
						type = "CURSOR";
					} else if (p.contains("exception_decl")) {
						type = "EXCEPTION";
					}
				}
				// declaration equals pos here, which marks the entry as the declaration itself.
				SymbolContext s = new SymbolContext(name, null, new String[] { type }, n.from, n.from);
				ret.put(n.from, s);
				declared.putIfAbsent(name.toUpperCase(), s);
			}
		}
		for (ParseNode n : root.descendants()) {
			if (n.contains("table_name") && n.from < n.to) {
				List<ParseNode> kids = n.children();
				String owner = null;
				String name = src.get(n.from).content;
				// Three children with '.' as second token read as owner.name, e.g. hr.emp; the
				// entry then sits at the name token, not the owner.
				if (3 <= kids.size() && ".".equals(src.get(n.from + 1).content)) {
					owner = name;
					name = src.get(n.from + 2).content;
				}
				int pos = owner == null ? n.from : n.from + 2;
				// declaration -1 makes locate ask the database instead of the document.
				ret.put(pos, new SymbolContext(unquote(name), owner == null ? null : unquote(owner), objectTypes(owner, name), -1, pos));
			}
		}
		// Any other token spelled like a declared name, ignoring case, becomes a use sharing its
		// types; filled positions are skipped so declarations and table names keep their entries.
		for (int i = 0; i < src.size(); i++) {
			if (ret.containsKey(i)) {
				continue;
			}
			SymbolContext decl = declared.get(src.get(i).content.toUpperCase());
			if (decl != null) {
				ret.put(i, new SymbolContext(decl.name, null, decl.types, decl.declaration, i));
			}
		}
		// The old map is replaced, not updated, so names no longer in the document drop out.
		symbols = ret;
	}

	private static String text(List<LexerToken> src, ParseNode n) {
		StringBuilder sb = new StringBuilder();
		// Tokens are joined without spaces and upper-cased: number ( 5 , 2 ) gives NUMBER(5,2).
		for (int i = n.from; i < n.to; i++) {
			sb.append(src.get(i).content);
		}
		return sb.toString().toUpperCase();
	}

	private static String unquote(String name) {
		// "Emp" gives Emp, emp gives EMP; the length test keeps a lone quote token out of
		// substring(1, 0).
		if (name.startsWith("\"") && name.endsWith("\"") && 1 < name.length()) {
			return name.substring(1, name.length() - 1);
		}
		return name.toUpperCase();
	}

	/**
	 * The dictionary's types of the object, TABLE when unknown.
	 */
	private String[] objectTypes(String owner, String name) {
		// Key is OWNER.NAME, or .NAME without an owner, so the same name with and without a schema
		// is cached apart.
		String key = (owner == null ? "" : unquote(owner)) + "." + unquote(name);
		String[] ret = objectTypes.get(key);
		if (ret != null) {
			return ret;
		}
		// TABLE answers when there is no connection, no row or an SQL error, and is cached like a
		// real answer until liquidate.
		ret = new String[] { "TABLE" };
		Object conn = getConnection();
		if (conn instanceof Connection) {
			// Without an owner the current user's schema is searched; descending order through the
			// LinkedHashSet gives e.g. PACKAGE BODY before PACKAGE, each once.
			String sql = "select object_type from all_objects where object_name = ? and owner = "
					+ (owner == null ? "user" : "?") + " order by object_type desc";
			try (PreparedStatement stmt = ((Connection) conn).prepareStatement(sql)) {
				stmt.setString(1, unquote(name));
				if (owner != null) {
					stmt.setString(2, unquote(owner));
				}
				try (ResultSet rs = stmt.executeQuery()) {
					Set<String> types = new LinkedHashSet<String>();
					while (rs.next()) {
						types.add(rs.getString(1));
					}
					if (!types.isEmpty()) {
						ret = types.toArray(new String[0]);
					}
				}
			} catch (SQLException e) {
				// no dictionary: the default type stays
			}
		}
		objectTypes.put(key, ret);
		return ret;
	}

	@Override
	public void liquidate() {
		// Called by associateConnection, so types are read again after a connection change;
		// symbols already built keep theirs until the next analyze.
		objectTypes.clear();
	}

	/**
	 * Runs a dictionary query on the associated connection; its rows are owner, name, type.
	 */
	public LinkedList<Item> query(String sql) throws SQLException {
		LinkedList<Item> ret = new LinkedList<Item>();
		Object conn = getConnection();
		// No connection gives an empty list; a failing query throws its SQLException to the
		// caller.
		if (!(conn instanceof Connection)) {
			return ret;
		}
		try (Statement stmt = ((Connection) conn).createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
			while (rs.next()) {
				ret.add(new Item(rs.getString(1), rs.getString(2), rs.getString(3)));
			}
		}
		return ret;
	}

	/**
	 * The declaration in the document, or for a database object its DDL, read into the
	 * dictionary folder of the workspace.
	 */
	@Override
	public Object locate(SymbolContext symbol) {
		if (0 <= symbol.declaration) {
			return new Location(parser.getUri(), parser.tokenRange(symbol.declaration));
		}
		Object conn = getConnection();
		if (!(conn instanceof Connection)) {
			return null;
		}
		try (PreparedStatement stmt = ((Connection) conn).prepareStatement(LanguageServer.definitionQuery)) {
			// types[0] is the likeliest type; spaces become underscores, e.g. PACKAGE_BODY.
			stmt.setString(1, symbol.types[0].replace(' ', '_'));
			stmt.setString(2, symbol.name);
			// Without an owner the connection's user name is used.
			stmt.setString(3, symbol.owner == null ? ((Connection) conn).getMetaData().getUserName() : symbol.owner);
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				String ddl = rs.getString(1);
				// E.g. dbdict/scott@_host_1521_svc/EMP.sql under the dictionary URI; the returned
				// location is the file's start.
				String uri = languageServer.dictionaryUri + "/" + dictFolder + "/" + conn2dirName(connStr) + "/" + symbol.name + ".sql";
				languageServer.getLSP().createFile(uri, ddl, true);
				return new Location(uri, new Range(new Position(0, 0), new Position(0, 0)));
			}
		} catch (SQLException e) {
			return null;
		}
	}

	/**
	 * The connection string without its password: user/password@host becomes user@host, and a
	 * password=... property is dropped.
	 */
	public static String redactedConnectString(String connStr) {
		// Masks the value after password= following ;, ? or &: ;password=x becomes ;password=***.
		String ret = connStr.replaceAll("(?i)([;?&]password=)[^;&]*", "$1***");
		int at = ret.lastIndexOf('@');
		int slash = ret.lastIndexOf('/', at);
		int colon = ret.lastIndexOf(':', at);
		// Cuts from the last '/' before '@' up to '@' only when it follows the last ':' before
		// '@': jdbc:oracle:thin:scott/tiger@//host:1521/svc becomes
		// jdbc:oracle:thin:scott@//host:1521/svc.
		if (0 < at && 0 < slash && colon < slash && !ret.substring(slash + 1, at).contains("/")) {
			ret = ret.substring(0, slash) + ret.substring(at);
		}
		return ret;
	}

	/**
	 * user@host of a connection string, usable as a folder name.
	 */
	public static String conn2dirName(String connStr) {
		String s = redactedConnectString(connStr);
		if (s.startsWith("jdbc:")) {
			// colon is the second ':' after jdbc:, the one after thin; when an '@' follows it, the
			// text after it is kept, else only jdbc: is cut.
			int colon = s.indexOf(':', s.indexOf(':', 5) + 1);
			s = 0 < colon && s.indexOf('@') > colon ? s.substring(colon + 1) : s.substring(5);
		}
		// Runs of other characters become one '_': scott@//host:1521/svc gives
		// scott@_host_1521_svc.
		return s.replaceAll("[^A-Za-z0-9@._-]+", "_");
	}

	/**
	 * The JDBC URL of a SQL*Plus CONNECT command, as in "connect scott/tiger@//host:1521/svc".
	 */
	public static String parseConnectCommand(String command) {
		String s = command.trim();
		if (s.endsWith(";")) {
			s = s.substring(0, s.length() - 1).trim();
		}
		String[] words = s.split("\\s+", 2);
		// Only CONNECT or CONN followed by a target passes; a bare connect throws.
		if (words.length < 2 || !("connect".equalsIgnoreCase(words[0]) || "conn".equalsIgnoreCase(words[0]))) {
			throw new IllegalArgumentException("Not a connect command: " + command);
		}
		String target = words[1].trim();
		// A JDBC URL is kept; otherwise conn scott/tiger@//h:1521/s; gives
		// jdbc:oracle:thin:scott/tiger@//h:1521/s.
		if (target.startsWith("jdbc:")) {
			return target;
		}
		return "jdbc:oracle:thin:" + target;
	}

	/**
	 * Insertion order is kept; VARIABLE, CURSOR and EXCEPTION are the types analyze gives
	 * declarations without a data type.
	 */
	private static final Set<String> datatypes = new LinkedHashSet<String>(Arrays.asList("VARCHAR2", "NVARCHAR2", "VARCHAR",
			"CHAR", "NCHAR", "NUMBER", "INTEGER", "PLS_INTEGER", "BINARY_INTEGER", "FLOAT", "BINARY_FLOAT", "BINARY_DOUBLE",
			"DATE", "TIMESTAMP", "INTERVAL", "CLOB", "NCLOB", "BLOB", "BFILE", "RAW", "LONG", "ROWID", "UROWID", "BOOLEAN",
			"XMLTYPE", "JSON", "VARIABLE", "CURSOR", "EXCEPTION"));

	/**
	 * Type names known without a database.
	 */
	public static Set<String> allDatatypes() {
		return datatypes;
	}
}
