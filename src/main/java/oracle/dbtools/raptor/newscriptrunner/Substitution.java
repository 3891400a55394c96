package oracle.dbtools.raptor.newscriptrunner;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Replaces the substitution variables of a command, {@code &name} and {@code &&name}, by their
 * values (DEFINE), in all of the command text. A variable without a value is asked for; with
 * {@code &&} the answer is defined for the rest of the script. A '.' (the CONCAT character)
 * right after the name ends it and is dropped. With ESCAPE on, the escape character before '&'
 * keeps the '&'.
 */
public class Substitution {

	/**
	 * A variable had no value and none was given.
	 */
	public static class SubstitutionException extends Exception {
		private static final long serialVersionUID = 1L;

		public SubstitutionException(String message) {
			super(message);
		}
	}

	private final ScriptRunnerContext ctx;

	public Substitution(ScriptRunnerContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * Replaces the variables of the command, when substitution is on; with VERIFY on, the lines
	 * that changed are shown before and after.
	 */
	public void replaceSubstitution(ISQLCommand cmd) throws SubstitutionException {
		if (!ctx.getSubstitutionOn()) {
			return;
		}
		String text = cmd.getModifiedSQL();
		String replaced = replace(text);
		if (!replaced.equals(text)) {
			if (ctx.isVerifyOn() && (cmd.getStmtType() == SQLCommand.StmtType.G_C_SQL || cmd.getStmtType() == SQLCommand.StmtType.G_C_PLSQL)) {
				String[] before = text.split("\n", -1);
				String[] after = replaced.split("\n", -1);
				// Only lines present in both versions are compared.
				for (int i = 0; i < before.length && i < after.length; i++) {
					if (!before[i].equals(after[i])) {
						ctx.write(MessageFormat.format(ScriptRunnerDbArb.getString("VERIFY_OLD"), String.format("%4d: %s", i + 1, before[i])) + "\n");
						ctx.write(MessageFormat.format(ScriptRunnerDbArb.getString("VERIFY_NEW"), String.format("%4d: %s", i + 1, after[i])) + "\n");
					}
				}
			}
			// Both are set so later steps see the replaced text.
			cmd.setModifiedSQL(replaced);
			cmd.setSql(replaced);
		}
	}

	private String replace(String text) throws SubstitutionException {
		char prefix = ctx.getSubstitutionChar();
		if (text.indexOf(prefix) < 0) {
			return text;
		}
		Character terminator = ctx.getSubstitutionTerminateChar();
		StringBuilder sb = new StringBuilder(text.length());
		int length = text.length();
		int i = 0;
		while (i < length) {
			char c = text.charAt(i);
			// Checked before the prefix test: escape plus prefix gives a literal prefix, and both
			// characters are consumed.
			if (c == ctx.getEscapeChar() && ctx.getEscape() && i + 1 < length && text.charAt(i + 1) == prefix) {
				sb.append(prefix);
				i += 2;
				continue;
			}
			if (c != prefix) {
				sb.append(c);
				i++;
				continue;
			}
			boolean define = i + 1 < length && text.charAt(i + 1) == prefix;
			int start = i + (define ? 2 : 1);
			int end = start;
			// Name characters are letters, digits, '_', '$' and '#'.
			while (end < length && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_' || text.charAt(end) == '$' || text.charAt(end) == '#')) {
				end++;
			}
			// A prefix with no name after it is kept as text.
			if (end == start) {
				sb.append(c);
				i++;
				continue;
			}
			String name = text.substring(start, end);
			// Names match case-insensitively and are stored upper-case.
			String key = name.toUpperCase(Locale.US);
			String value = ctx.getMap().get(key);
			if (value == null) {
				value = ctx.getSubstitutionFieldProvider().getPromptedField(ctx, "Enter value for " + name.toLowerCase(Locale.US) + ": ", false);
				// A null answer means the prompt was cancelled, and the whole command stops.
				if (value == null) {
					throw new SubstitutionException(ScriptRunnerDbArb.getString("SUBSTITUTION_CANCELLED") + ": " + name);
				}
				if (define) {
					ctx.getMap().put(key, value);
				}
			}
			sb.append(value);
			i = end;
			// Only one terminator is dropped. Example: with x defined as a, "&x..txt" gives
			// "a.txt".
			if (terminator != null && i < length && text.charAt(i) == terminator.charValue()) {
				i++;
			}
		}
		return sb.toString();
	}
}
