/*
 * Writes the edits for one document as the protocol's changes object, where the uri keys an array
 * of range and newText entries, one entry per map entry.
 */
package oracle.dbtools.lsp.features;

import java.util.Map;

import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.Util;

/**
 * Replacements of ranges of the document at uri.
 */
public class WorkspaceEdit implements Jsonable {
	public final String uri;
	public final Map<Range, String> changes;

	public WorkspaceEdit(String uri, Map<Range, String> changes) {
		this.uri = uri;
		this.changes = changes;
	}

	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder("{\"changes\":{\"" + Util.sugarcoatText(uri) + "\":[");
		boolean first = true;
		// Entries come out in the map's iteration order, and an empty map yields an empty array.
		for (Map.Entry<Range, String> e : changes.entrySet()) {
			sb.append(first ? "" : ",").append("{\"range\":").append(e.getKey().toJson()).append(",\"newText\":\"")
					.append(Util.sugarcoatText(e.getValue())).append("\"}");
			first = false;
		}
		return sb.append("]}}").toString();
	}
}
