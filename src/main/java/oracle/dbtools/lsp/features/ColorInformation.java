/*
 * Pairs a range of the document with the color found there and writes both as a JSON object with
 * range and color members.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;

/**
 * A color shown at a range.
 */
public class ColorInformation implements Jsonable {
	public final Range range;
	public final Color color;

	public ColorInformation(Range range, Color color) {
		this.range = range;
		this.color = color;
	}

	@Override
	public boolean equals(Object obj) {
		// Ranges are compared by value and colors by reference, so both must hold the same Color
		// object.
		return obj instanceof ColorInformation && ((ColorInformation) obj).range.equals(range) && ((ColorInformation) obj).color == color;
	}

	@Override
	public int hashCode() {
		return range.hashCode() * 31 + color.hashCode();
	}

	@Override
	public String toJson() {
		return "{\"range\":" + range.toJson() + ",\"color\":" + color.toJson() + "}";
	}
}
