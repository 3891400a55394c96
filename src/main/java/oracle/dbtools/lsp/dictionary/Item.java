package oracle.dbtools.lsp.dictionary;

/**
 * A row of a dictionary query: an object or column with its type.
 */
public class Item {
	public final String owner;
	public final String name;
	public final String type;

	public Item(String owner, String name, String type) {
		this.owner = owner;
		this.name = name;
		this.type = type;
	}

	@Override
	public String toString() {
		// An item without an owner prints as "EMP TABLE".
		return (owner == null ? "" : owner + ".") + name + " " + type;
	}
}
