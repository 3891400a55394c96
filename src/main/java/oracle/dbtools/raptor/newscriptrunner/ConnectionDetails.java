package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

/**
 * The parts of a CONNECT spec, {@code user/password@database as role edition=name}, and where the
 * '/' and '@' stood in it.
 */
public class ConnectionDetails {

	private String connectString;
	private boolean callDialog;
	private String connectName;
	private String connectPassword;
	private String connectDB;
	private String role;
	private boolean roleBad;
	private int at;
	private int slash;
	private Connection connection;
	private String edition;
	private boolean callUsage;

	/**
	 * callUsage is not a parameter. It starts false and is set afterwards.
	 */
	public ConnectionDetails(String connectString, boolean callDialog, String connectName, String connectPassword,
			String connectDB, String role, boolean roleBad, int at, int slash, Connection connection, String edition) {
		this.connectString = connectString;
		this.callDialog = callDialog;
		this.connectName = connectName;
		this.connectPassword = connectPassword;
		this.connectDB = connectDB;
		this.role = role;
		this.roleBad = roleBad;
		this.at = at;
		this.slash = slash;
		this.connection = connection;
		this.edition = edition;
	}

	/**
	 * Takes every value of the other details.
	 */
	public void cloneFrom(ConnectionDetails other) {
		connectString = other.connectString;
		callDialog = other.callDialog;
		connectName = other.connectName;
		connectPassword = other.connectPassword;
		connectDB = other.connectDB;
		role = other.role;
		roleBad = other.roleBad;
		at = other.at;
		slash = other.slash;
		connection = other.connection;
		edition = other.edition;
		callUsage = other.callUsage;
	}

	public String getConnectString() {
		return connectString;
	}

	public boolean isCallDialog() {
		return callDialog;
	}

	public String getConnectName() {
		return connectName;
	}

	public String getConnectPassword() {
		return connectPassword;
	}

	public String getConnectDB() {
		return connectDB;
	}

	/**
	 * The role as written, for example "as sysdba", or null.
	 */
	public String getRole() {
		return role;
	}

	public boolean getRoleBad() {
		return roleBad;
	}

	/**
	 * Where the '@' stood in the spec, -1 when it had none.
	 */
	public int getAt() {
		return at;
	}

	/**
	 * Where the '/' stood in the spec, -1 when it had none.
	 */
	public int getSlash() {
		return slash;
	}

	public String getEdition() {
		return edition;
	}

	public Connection getConnection() {
		return connection;
	}

	/**
	 * Changes only this object. Details copied earlier with cloneFrom keep the old connection.
	 */
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * True when the spec could not be read, so the usage of CONNECT is shown instead.
	 */
	public boolean getCallUsage() {
		return callUsage;
	}

	public void setCallUsage(boolean callUsage) {
		this.callUsage = callUsage;
	}
}
