package oracle.dbtools.lsp;

import java.util.List;

import oracle.dbtools.lsp.features.Diagnostics;
import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.Util;

/**
 * The problems of a document, sent with textDocument/publishDiagnostics.
 */
public class PublishDiagnosticsParams implements Jsonable {
	public final String uri;
	public final List<Diagnostics> diagnostics;

	/**
	 * @param uri the document's URI, with or without its JSON quotes
	 */
	public PublishDiagnosticsParams(String uri, List<Diagnostics> diagnostics) {
		// A URI still wrapped in its JSON quotes is passed through Util.cleanText; a bare one is
		// kept as given. A null uri throws here.
		this.uri = uri.startsWith("\"") ? Util.cleanText(uri) : uri;
		this.diagnostics = diagnostics;
	}

	@Override
	public String toJson() {
		// An empty list still gives "diagnostics":[], which in the protocol clears the client's
		// problems for the document.
		StringBuilder sb = new StringBuilder("{\"uri\":\"" + Util.sugarcoatText(uri) + "\",\"diagnostics\":[");
		for (int i = 0; i < diagnostics.size(); i++) {
			// The comma goes only before the second and later elements, so there is never a
			// trailing comma.
			sb.append(i == 0 ? "" : ",").append(diagnostics.get(i).toJson());
		}
		return sb.append("]}").toString();
	}
}
