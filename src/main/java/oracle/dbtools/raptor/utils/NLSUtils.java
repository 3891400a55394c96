package oracle.dbtools.raptor.utils;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Locale;

import oracle.dbtools.db.ConnectionResolver;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.newscriptrunner.ScriptUtils;

/**
 * Values as text for output, and the locale of a session.
 */
public class NLSUtils {

	private NLSUtils() {
	}

	/**
	 * The value as it is shown: null for null (the list printer shows SET NULL's text), numbers
	 * without exponent, dates and times in their JDBC escape form, binary values in hexadecimal.
	 */
	public static String format(Connection conn, Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			// Whole values below 1e15 print without ".0" or exponent, so 1.0E10 gives
			// "10000000000". Larger values, fractions and NaN keep Double's own form.
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15) {
				return BigDecimal.valueOf(d).toBigInteger().toString();
			}
			return value.toString();
		}
		if (value instanceof Timestamp || value instanceof java.sql.Date || value instanceof Time) {
			return value.toString();
		}
		if (value instanceof byte[]) {
			return new String(ScriptUtils.bytesToHex((byte[]) value)).toUpperCase(Locale.US);
		}
		if (value instanceof Clob) {
			return DataTypesUtil.stringValue(value, conn);
		}
		if (value instanceof oracle.sql.Datum) {
			try {
				Object plain = ((oracle.sql.Datum) value).toJdbc();
				// A Datum whose toJdbc returns itself is printed by toString, which keeps the
				// recursion from repeating forever.
				return plain == value ? value.toString() : format(conn, plain);
			} catch (SQLException e) {
				return value.toString();
			}
		}
		return value.toString();
	}

	/**
	 * The locale of the session; the default locale of this program when the session cannot
	 * tell.
	 */
	public static Locale getNLSSessionLocale(Connection conn) {
		if (conn != null && ConnectionResolver.isOracle(conn)) {
			try {
				DBUtil util = DBUtil.getInstance(conn);
				Object language = util.executeOracleReturnOneCol(
						"select value from nls_session_parameters where parameter = 'NLS_LANGUAGE'", Collections.<String, Object>emptyMap());
				if (language != null) {
					// Underscores become blanks. Only locales without a country are compared, by
					// their English language name, ignoring case.
					String name = language.toString().replace('_', ' ');
					for (Locale locale : Locale.getAvailableLocales()) {
						if (locale.getCountry().isEmpty() && locale.getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase(name)) {
							return locale;
						}
					}
				}
			} catch (SQLException e) {
				// the session cannot tell: the default locale applies
			}
		}
		// Also reached for non-Oracle connections, a null connection, a failed query or an
		// unmatched language.
		return Locale.getDefault();
	}
}
