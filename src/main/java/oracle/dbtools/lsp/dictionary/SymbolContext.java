package oracle.dbtools.lsp.dictionary;

/**
 * What a name at a token position of a document stands for.
 */
public class SymbolContext {
	public final String name;
	/**
	 * Schema of a database object; null when not given.
	 */
	public final String owner;
	/**
	 * What the name may be, most likely first: a data type for variables, TABLE or VIEW for
	 * database objects.
	 */
	public String[] types;
	/**
	 * Token position of the declaration in the document; -1 when declared elsewhere.
	 */
	public final int declaration;
	/**
	 * Token position of the name.
	 */
	public final int pos;

	public SymbolContext(String name, String owner, String[] types, int declaration, int pos) {
		this.name = name;
		this.owner = owner;
		this.types = types;
		this.declaration = declaration;
		this.pos = pos;
	}

	@Override
	public String toString() {
		// Prints as "SCOTT.EMP TABLE|VIEW @6".
		return (owner == null ? "" : owner + ".") + name + " " + String.join("|", types) + " @" + pos;
	}
}
