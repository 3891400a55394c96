/*
 * A 0-based line and character pair, compared by value so it can key maps, and written as a JSON
 * object.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;

/**
 * A place in a document: 0-based line and character.
 */
public class Position implements Jsonable {
	public final int line;
	public final int character;

	public Position(int line, int character) {
		this.line = line;
		this.character = character;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Position && ((Position) obj).line == line && ((Position) obj).character == character;
	}

	@Override
	public int hashCode() {
		return line * 1031 + character;
	}

	@Override
	public String toJson() {
		return "{\"line\":" + line + ",\"character\":" + character + "}";
	}
}
