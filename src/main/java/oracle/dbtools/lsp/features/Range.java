/*
 * A span from a start to an end position, compared and hashed through both positions so ranges can
 * key maps, such as the changes of WorkspaceEdit.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;

/**
 * The text from start up to end.
 */
public class Range implements Jsonable {
	public final Position start;
	public final Position end;

	public Range(Position start, Position end) {
		this.start = start;
		this.end = end;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Range && ((Range) obj).start.equals(start) && ((Range) obj).end.equals(end);
	}

	@Override
	public int hashCode() {
		// Combines the two position hashes as start*31 + end.
		return start.hashCode() * 31 + end.hashCode();
	}

	@Override
	public String toJson() {
		return "{\"start\":" + start.toJson() + ",\"end\":" + end.toJson() + "}";
	}
}
