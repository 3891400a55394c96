package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;

/**
 * Lines startLine to endLine (0-based) that the client may fold.
 */
public class FoldingRange implements Jsonable {
	public final int startLine;
	public final int endLine;

	public FoldingRange(int startLine, int endLine) {
		this.startLine = startLine;
		this.endLine = endLine;
	}

	@Override
	public String toJson() {
		// Only the two line numbers are written, with no kind and no character offsets.
		return "{\"startLine\":" + startLine + ",\"endLine\":" + endLine + "}";
	}
}
