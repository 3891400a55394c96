/*
 * Reads NLS_LANG from the process environment and, for Oracle connections only, issues ALTER
 * SESSION for its language and territory; the character set after the dot is not used.
 */
package oracle.dbtools.raptor.nls;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.ConnectionResolver;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The NLS_LANG environment variable, {@code LANGUAGE_TERRITORY.CHARSET}: its language and
 * territory set up each new Oracle session.
 */
public class NLSLang {

	private NLSLang() {
	}

	public static boolean isNLSLANGSet() {
		String nlsLang = System.getenv("NLS_LANG");
		return nlsLang != null && !nlsLang.trim().isEmpty();
	}

	/**
	 * Sets the language and territory of NLS_LANG in the session.
	 */
	public static void setupNLSSession(ScriptRunnerContext ctx, Connection conn) {
		if (!isNLSLANGSet() || !ConnectionResolver.isOracle(conn)) {
			return;
		}
		String nlsLang = System.getenv("NLS_LANG").trim();
		// Splits at the first dot, then at the first underscore: AMERICAN_AMERICA.AL32UTF8 gives
		// language AMERICAN and territory AMERICA, and _AMERICA sets only the territory.
		int dot = nlsLang.indexOf('.');
		String languageTerritory = dot < 0 ? nlsLang : nlsLang.substring(0, dot);
		int underscore = languageTerritory.indexOf('_');
		String language = underscore < 0 ? languageTerritory : languageTerritory.substring(0, underscore);
		String territory = underscore < 0 ? "" : languageTerritory.substring(underscore + 1);
		try (Statement stmt = conn.createStatement()) {
			if (!language.isEmpty()) {
				// Quotes are doubled so the value stays a single SQL string literal.
				stmt.execute("alter session set nls_language = '" + language.replace("'", "''") + "'");
			}
			if (!territory.isEmpty()) {
				stmt.execute("alter session set nls_territory = '" + territory.replace("'", "''") + "'");
			}
		} catch (SQLException e) {
			// Failures are logged at FINE only and the session keeps its settings; a failed
			// language statement also skips the territory one.
			Logger.getLogger(NLSLang.class.getName()).log(Level.FINE, e.getLocalizedMessage(), e);
		}
	}
}
