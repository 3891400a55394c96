package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.utils.SQLPLUSUtil;

/**
 * Helpers of the script runner commands.
 */
public class ScriptUtils {

	private static final String[] ROLES = { "sysdba", "sysoper", "sysasm", "sysbackup", "sysdg", "syskm", "sysrac" };

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private ScriptUtils() {
	}

	/**
	 * Writes the message on a line of its own.
	 */
	public static void report(ScriptRunnerContext ctx, String message) {
		SQLPLUSUtil.report(ctx, message);
	}

	/**
	 * Reads a CONNECT command: {@code CONN[ECT] [user[/password]][@database] [AS role]
	 * [EDITION=name]}. A '/' or '@' within double quotes belongs to the name or password;
	 * quotes around the password are dropped. Words the form has no place for ask for the usage
	 * to be shown.
	 */
	public static ConnectionDetails getConnectionDetails(String command) {
		String text = command == null ? "" : command.trim();
		String[] first = SQLPLUSUtil.nextWordAndRest(text);
		// Any first word starting with "conn" is taken as the command word and dropped; text
		// without it is read whole.
		String rest = first[0].toLowerCase(Locale.US).startsWith("conn") ? first[1] : text;

		String edition = null;
		// EDITION= is taken out first, wherever it stands, so that the AS match at the end and the
		// logon scan never see it.
		Matcher editionMatcher = Pattern.compile("(?i)(^|\\s)edition\\s*=\\s*(\\S+)").matcher(rest);
		if (editionMatcher.find()) {
			edition = editionMatcher.group(2);
			rest = (rest.substring(0, editionMatcher.start()) + " " + rest.substring(editionMatcher.end())).trim();
		}

		String role = null;
		boolean roleBad = false;
		// AS role must be the last word. An unknown role name is still kept, with roleBad set.
		// Example: "scott/tiger as sysdba" gives role "as sysdba" and logon "scott/tiger".
		Matcher roleMatcher = Pattern.compile("(?i)(^|\\s)as\\s+(\\S+)\\s*$").matcher(rest);
		if (roleMatcher.find()) {
			String roleName = roleMatcher.group(2);
			role = "as " + roleName;
			roleBad = true;
			for (String known : ROLES) {
				if (known.equalsIgnoreCase(roleName)) {
					roleBad = false;
				}
			}
			rest = rest.substring(0, roleMatcher.start()).trim();
		}

		String logon = rest.trim();
		boolean callUsage = false;
		int slash = -1;
		int at = -1;
		boolean quoted = false;
		// Double quotes toggle quoting. The first unquoted '/' before any '@' ends the user, and
		// the first unquoted '@' starts the database. An unquoted blank before '@' means extra
		// words, so usage is asked for.
		for (int i = 0; i < logon.length(); i++) {
			char c = logon.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && c == '/' && slash < 0 && at < 0) {
				slash = i;
			} else if (!quoted && c == '@' && at < 0) {
				at = i;
			} else if (!quoted && at < 0 && Character.isWhitespace(c)) {
				callUsage = true;
			}
		}
		// Example: "scott/tiger@orcl" gives slash 5, at 11, user "scott", password "tiger" and
		// database "orcl".
		int userEnd = slash >= 0 ? slash : at >= 0 ? at : logon.length();
		String user = emptyToNull(logon.substring(0, userEnd).trim());
		String password = null;
		if (slash >= 0) {
			password = logon.substring(slash + 1, at >= 0 ? at : logon.length()).trim();
			// A length above 1 keeps a lone '"' from counting as both the opening and the closing
			// quote.
			if (password.length() > 1 && password.startsWith("\"") && password.endsWith("\"")) {
				password = password.substring(1, password.length() - 1);
			}
			password = emptyToNull(password);
		}
		String database = at >= 0 ? emptyToNull(logon.substring(at + 1).trim()) : null;
		// A bare "/" has no user but a slash, so it does not open the dialog.
		boolean callDialog = user == null && slash < 0;
		ConnectionDetails details = new ConnectionDetails(text, callDialog, user, password, database, role, roleBad, at, slash,
				null, edition);
		details.setCallUsage(callUsage);
		return details;
	}

	private static String emptyToNull(String text) {
		return text == null || text.isEmpty() ? null : text;
	}

	/**
	 * Records whether the connection goes through HTTP.
	 */
	public static void setHttpCon(Connection conn, ScriptRunnerContext ctx, boolean http) {
		ctx.putProperty(ScriptRunnerContext.ISHTTPCON, http);
	}

	/**
	 * Breaks lines longer than lineSize at the last blank before the limit, or at the limit when
	 * there is none; continued lines are indented by indent blanks. A line size of 0 or less
	 * leaves the text as it is.
	 */
	public static StringBuffer wordwrapNotXml(int indent, int lineSize, StringBuffer text) {
		if (lineSize <= 0) {
			return text;
		}
		StringBuffer result = new StringBuffer();
		// The limit -1 keeps trailing empty strings, so a final newline survives.
		String[] lines = text.toString().split("\n", -1);
		for (int l = 0; l < lines.length; l++) {
			String line = lines[l];
			boolean continued = false;
			// The pad counts against lineSize, so continued lines have indent fewer columns for
			// text.
			while (line.length() > lineSize - (continued ? indent : 0)) {
				int width = lineSize - (continued ? indent : 0);
				// When indent is lineSize or more, the rest stays on one line, since no width is
				// left to cut at.
				if (width <= 0) {
					break;
				}
				// The search includes index width, so a blank right at the limit is used. Example:
				// lineSize 10 and "aaaa bbbbbbbb" cut at 4. No blank, or only a leading one, gives
				// a hard cut.
				int cut = line.lastIndexOf(' ', width);
				if (cut <= 0) {
					cut = width;
				}
				result.append(continued ? pad(indent) : "").append(line, 0, cut).append('\n');
				// One blank at the break is dropped so the continued line doesn't start with it.
				line = line.substring(cut).replaceFirst("^ ", "");
				continued = true;
			}
			result.append(continued ? pad(indent) : "").append(line);
			if (l < lines.length - 1) {
				result.append('\n');
			}
		}
		return result;
	}

	private static String pad(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(' ');
		}
		return sb.toString();
	}

	/**
	 * The bytes as hexadecimal digits, two for each byte.
	 */
	public static char[] bytesToHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Bytes are signed; the mask keeps the index in 0..15. Example: -1 >> 4 is -1, and &
			// 0xf gives 15.
			chars[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
			chars[2 * i + 1] = HEX[bytes[i] & 0xf];
		}
		return chars;
	}

	/**
	 * Null for a value that stands for SQL NULL: null itself, or an empty string, which the
	 * Oracle database stores as NULL; the value otherwise. The format type is that of the
	 * formatter asking.
	 */
	public static Object isNullToNull(Object value, String formatType) {
		if (value == null || value instanceof String && ((String) value).isEmpty()) {
			return null;
		}
		return value;
	}
}
