/*
 * Pairs a text to insert with its kind, sorts and compares items by text and then kind, and
 * renders each as a language server protocol completion item in JSON.
 */
package oracle.dbtools.app;

import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.Util;

/**
 * One proposal: the text to insert and what kind of thing it names.
 */
public class CompletionItem implements Comparable<CompletionItem>, Jsonable {
	public enum Type {
		/**
		 * Several kinds share one protocol number, for example TABLE, VIEW and JAVA_CLASS are all
		 * 7, so clients tell them apart only by the detail text.
		 */
		KEYWORD(14), COLUMN(5), TABLE(7), VIEW(7), SYNONYM(18), PROCEDURE(3), FUNCTION(3), PACKAGE(9), PACKAGE_BODY(9),
		SEQUENCE(6), INDEX(18), USER(9), OTHER_DB_OBJECT(18), ARGUMENT(6), CONDITION(15), JAVA_CLASS(7), TURLNET(17);

		/**
		 * The kind of completion item in the language server protocol.
		 */
		public final int lspKind;

		Type(int lspKind) {
			this.lspKind = lspKind;
		}
	}

	public final String entry;
	public final Type type;

	public CompletionItem(String entry, Type type) {
		this.entry = entry;
		this.type = type;
	}

	@Override
	public int compareTo(CompletionItem o) {
		// Ties are broken by declaration order: "EMP" as TABLE sorts before "EMP" as VIEW, because
		// TABLE is declared first.
		int cmp = entry.compareTo(o.entry);
		return cmp != 0 ? cmp : type.compareTo(o.type);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CompletionItem && entry.equals(((CompletionItem) obj).entry) && type == ((CompletionItem) obj).type;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal items always hash alike.
		return entry.hashCode() * 31 + type.hashCode();
	}

	@Override
	public String toJson() {
		String label = Util.sugarcoatText(SqlCompleter.discolor(entry));
		// The detail is the kind's name in lower case with spaces, for example PACKAGE_BODY
		// becomes "package body".
		return "{\"label\":\"" + label + "\",\"kind\":" + type.lspKind + ",\"detail\":\"" + type.name().toLowerCase().replace('_', ' ') + "\"}";
	}

	@Override
	public String toString() {
		return entry;
	}
}
