package oracle.dbtools.raptor.utils;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Values and data type names as text.
 */
public class DataTypesUtil {

	private DataTypesUtil() {
	}

	/**
	 * The whole value as text; a CLOB is read.
	 */
	public static String stringValue(Object value, Connection conn) {
		// -1 means no limit, so a CLOB is read to its end.
		return stringValue(value, conn, -1);
	}

	/**
	 * The value as text, at most maxLength characters (all of it for a negative number); a CLOB
	 * is read up to that length.
	 */
	public static String stringValue(Object value, Connection conn, int maxLength) {
		if (value == null) {
			return null;
		}
		String text;
		if (value instanceof Clob) {
			StringBuilder sb = new StringBuilder();
			try (Reader reader = ((Clob) value).getCharacterStream()) {
				char[] buffer = new char[4096];
				int read;
				// The limit is checked before each read, so up to one buffer more than maxLength
				// may be read. With 5000, two reads give 8192 characters, and the substring below
				// cuts them to 5000.
				while ((maxLength < 0 || sb.length() < maxLength) && (read = reader.read(buffer)) > 0) {
					sb.append(buffer, 0, read);
				}
			} catch (SQLException | IOException e) {
				// A failed read is only logged, and the characters read so far are still returned.
				Logger.getLogger(DataTypesUtil.class.getName()).log(Level.WARNING, e.getLocalizedMessage(), e);
			}
			text = sb.toString();
		} else {
			text = value.toString();
		}
		return maxLength >= 0 && text.length() > maxLength ? text.substring(0, maxLength) : text;
	}

	/**
	 * The base name of a data type as the dictionary writes it: sizes and precisions are left
	 * out and blanks made single, so "TIMESTAMP(6) WITH TIME ZONE" gives "TIMESTAMP WITH TIME
	 * ZONE" and "VARCHAR2(30 BYTE)" gives "VARCHAR2".
	 */
	public static String reformatDataTypeString(String dataType) {
		if (dataType == null) {
			return null;
		}
		// Each parenthesized group becomes a blank before blanks collapse, so "NUMBER(10,2)" gives
		// "NUMBER".
		return dataType.replaceAll("\\([^)]*\\)", " ").replaceAll("\\s+", " ").trim().toUpperCase(Locale.US);
	}
}
