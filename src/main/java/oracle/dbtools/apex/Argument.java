package oracle.dbtools.apex;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One argument of a stored procedure, as read from a row of the catalog query in
 * {@link Procedure}.
 */
public class Argument {

	/**
	 * @param rs positioned on a row with the columns COLUMN_NAME, DATA_TYPE, TYPE_NAME and
	 *           TYPE_SUBNAME
	 */
	public Argument(ResultSet rs) throws SQLException {
		// Columns are read by label, so the catalog query must alias its columns to exactly these
		// four names. A missing label throws SQLException, while a null value is kept as null.
		this.col = rs.getString("COLUMN_NAME");
		this.dataType = rs.getString("DATA_TYPE");
		this.typeName = rs.getString("TYPE_NAME");
		this.typeSubname = rs.getString("TYPE_SUBNAME");
	}

	/**
	 * @return the name of the argument
	 */
	public String getCol() {
		return col;
	}

	/**
	 * @return the type of the argument, as the catalog query codes it
	 */
	public String getDataType() {
		return dataType;
	}

	/**
	 * @return the name of the type, "PL/SQL TABLE" for a table argument
	 */
	public String getTypeName() {
		return typeName;
	}

	/**
	 * @return for a table argument, the qualified name of the table type, else null
	 */
	public String getTypeSubname() {
		return typeSubname;
	}

	@Override
	public String toString() {
		// A null name or type prints as "null".
		return col + " " + typeName;
	}

	private final String col;
	private final String dataType;
	private final String typeName;
	private final String typeSubname;
}
