/*
 * Describes one outline entry and writes it as one JSON object: its name, detail, SymbolKind
 * number, the full range it covers and the narrower range to select.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.Util;

/**
 * A symbol of a document outline; kind is a protocol SymbolKind number.
 */
public class DocumentSymbol implements Jsonable {
	public final String name;
	public final String detail;
	public final int kind;
	public final Range range;
	public final Range selectionRange;

	public DocumentSymbol(String name, String detail, int kind, Range range, Range selectionRange) {
		this.name = name;
		this.detail = detail;
		this.kind = kind;
		this.range = range;
		this.selectionRange = selectionRange;
	}

	@Override
	public String toJson() {
		// Both ranges are serialized through their own toJson, so neither may be null; name and
		// detail go through Util.sugarcoatText.
		return "{\"name\":\"" + Util.sugarcoatText(name) + "\",\"detail\":\"" + Util.sugarcoatText(detail) + "\",\"kind\":" + kind
				+ ",\"range\":" + range.toJson() + ",\"selectionRange\":" + selectionRange.toJson() + "}";
	}
}
