package oracle.dbtools.app;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.json.Jsonable;

/**
 * The proposals for one cursor position, each once, in the order found.
 */
public class CompletionList implements Iterable<CompletionItem>, Jsonable {
	public final List<CompletionItem> entries = new ArrayList<CompletionItem>();
	/**
	 * The table alias typed before a dot at the cursor, as "e" in "e.na".
	 */
	public String alias = null;
	/**
	 * The token being completed, that holds the cursor.
	 */
	public LexerToken prefix = null;
	/**
	 * Character position where the text that a proposal replaces starts; -1 when unknown.
	 */
	public int pos = -1;

	public void add(CompletionItem item) {
		// The check uses CompletionItem.equals, so the same entry with the same type is added once
		// and keeps its first position. Each add searches the whole list.
		if (!entries.contains(item)) {
			entries.add(item);
		}
	}

	public int size() {
		return entries.size();
	}

	public CompletionItem first() {
		// Returns null for an empty list.
		return entries.isEmpty() ? null : entries.get(0);
	}

	@Override
	public Iterator<CompletionItem> iterator() {
		return entries.iterator();
	}

	/**
	 * The language server protocol form: {"isIncomplete":false,"items":[...]}.
	 */
	@Override
	public String toJson() {
		StringBuilder sb = new StringBuilder("{\"isIncomplete\":false,\"items\":[");
		for (int i = 0; i < entries.size(); i++) {
			// A comma goes before every item except the first.
			if (0 < i) {
				sb.append(',');
			}
			sb.append(entries.get(i).toJson());
		}
		return sb.append("]}").toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (CompletionItem item : entries) {
			sb.append(item.entry).append("  (").append(item.type).append(")\n");
		}
		return sb.toString();
	}
}
