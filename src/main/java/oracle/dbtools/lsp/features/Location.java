/*
 * Names a range within the document at a URI and writes it as a JSON object with uri and range
 * members.
 */
package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.Util;

/**
 * A range in the document at uri.
 */
public class Location implements Jsonable {
	public final String uri;
	public final Range range;

	public Location(String uri, Range range) {
		this.uri = uri;
		this.range = range;
	}

	@Override
	public String toJson() {
		return "{\"uri\":\"" + Util.sugarcoatText(uri) + "\",\"range\":" + range.toJson() + "}";
	}
}
