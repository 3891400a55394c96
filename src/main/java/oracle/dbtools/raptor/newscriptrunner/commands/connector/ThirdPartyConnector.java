/*
 * Opens a connection to a non-Oracle database through the JDBC driver that DriverManager picks for
 * the URL. The user name and password are put in a bracketed prefix on the URL and handed to a
 * ConnectionDetails object, which opens the connection. The connect flow inherited from
 * StandardFormConnector calls createConnection; a record with a null connection means the attempt
 * failed.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.ConnectionDetails;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

public class ThirdPartyConnector extends StandardFormConnector {
	public ThirdPartyConnector( ConnectorArgs args )  {
		super(args);
	}

	@Override	
	protected ConnectionRec createConnection(List<String> urlMessage,           String connectName, String connectPassword, String connectDB, String role) {
		// With no database given, the URL property of the current connection context is used
		// instead.
		if (connectDB == null || connectDB.equals("")){
			connectDB = ctx.getService(ConnectionContext.class).getCurrentPropertyValues().getValueOf(URLProperty.URL);
		}

		Connection myconn = null;
		
		String thirdURL = connectDB;
		// The password is prepended first and the user name after it, so user "u", password "p"
		// and database "jdbc:x:db" give "[USERNAME=u,PASSWORD=p]jdbc:x:db".
		if (connectName!=null) {
			if (connectPassword!=null) {
				thirdURL="PASSWORD="+connectPassword+"]"+thirdURL;
			} else {
				thirdURL="PASSWORD=]"+thirdURL;	
			}
			thirdURL="[USERNAME="+connectName+","+thirdURL;
		}
		ConnectionDetails cd = null;
		try {

			// When hasUrlStub returns true, cd stays null and no connection is attempted.
			if (!SQLPLUSUtil.hasUrlStub(connectDB))
			{
		
				cd = new ConnectionDetails(thirdURL);
				
				Driver driver = DriverManager.getDriver(connectDB);

				String driverClassName = driver.getClass().getName();

				// The details are made to name the driver class that DriverManager actually
				// resolved.
				if (!driverClassName.equals(cd.getDriver())) {
					cd.setDriver(driverClassName);
				}
			}
		}
		catch (SQLException e) {
			String msg = e.getMessage();
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, msg);

			String message = MessageFormat.format(Messages.getString(Messages.Key.NO_DRIVER), connectDB);
			ctx.write(message + "\n");

			// Clearing cd after reporting the missing driver makes the method return a record with
			// a null connection.
			cd = null;
		}

		if (cd != null && cd.getDriver() != null){
			myconn = cd.getConn();
		}

		return new ConnectionRec(myconn);
	}
}
