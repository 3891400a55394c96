package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.Util;

/**
 * A named symbol of a workspace; kind is a protocol SymbolKind number.
 */
public class SymbolInformation implements Jsonable {
	public final String name;
	public final int kind;
	public final Location location;

	public SymbolInformation(String name, int kind, Location location) {
		this.name = name;
		this.kind = kind;
		this.location = location;
	}

	@Override
	public String toJson() {
		// location must be non-null. kind is written as a bare number.
		return "{\"name\":\"" + Util.sugarcoatText(name) + "\",\"kind\":" + kind + ",\"location\":" + location.toJson() + "}";
	}
}
