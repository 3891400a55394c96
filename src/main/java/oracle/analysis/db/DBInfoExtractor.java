/*
 * Opens read-only JDBC connections, either adopting a supplied connection or building one from a
 * thin-driver URL whose user and password sit between "thin:", "/" and "@". The one-argument
 * generateConnection parses those credentials and delegates to the three-argument form, which
 * builds driver properties and retries connecting.
 */
package oracle.analysis.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.schema.analysis.queryanalysis.DBInfo;

public class DBInfoExtractor {

	public Connection conn = null;
	
	public DBInfo dbInfo;
	
	
	/**
	 * A null argument makes it connect with the built-in URL; any failure becomes
	 * IllegalStateException, so a constructed instance always has conn set.
	 */
	public DBInfoExtractor(Connection connection) {
		String connectionStr = "jdbc:oracle:thin:system/PASSWORD_PLACEHOLDER@dbhost.example:1521:orcl";
		try {
			if (connection == null) {
				conn = DBInfoExtractor.generateConnection(connectionStr);
			} else {
				conn = connection;
			}
			dbInfo = new DBInfo();
		} catch (Exception e) {
			// If connecting fails, the object cannot be used, so construction fails.
			System.out.println("ERROR: " + e.getMessage());
			throw new IllegalStateException("Could not open the default connection", e);
		}
	}
	

	
	
	public static Connection generateConnection(String jStr) throws Exception {

		// Get user and pass from the jStr
		String user = "";
		String pass = "";
		
		int at = jStr.indexOf("@");
		int slash = jStr.indexOf("/");
		int colon = jStr.indexOf("thin:") + 5;
		// Credentials are taken only when the markers appear in this order, e.g. "thin:u/p@h"
		// yields user "u" and password "p"; otherwise both stay empty.
		if (colon < slash && slash < at) {
			user = jStr.substring(colon, slash);
			pass = jStr.substring(slash+1, at);
		}
		return generateConnection(jStr, user, pass);
	}
	
	public static Connection generateConnection(String jStr, String user, String pass) throws Exception {
		Connection conn = null;
		// Mask the password part of the connection string before logging it
		System.out.println("Using: "+(jStr.replaceAll("/[^/@]*@", "/*****@")));
		Properties props = generateProperties(user, pass);
		int retries = 0;
		Exception ex = null;
		// The counter moves only while no open connection exists, allowing at most six attempts
		// (retries 0 through 5).
		while((conn == null || conn.isClosed()) && (retries++) <= 5) {
			try {
				conn = DriverManager.getConnection(jStr, props);
				conn.setReadOnly(true);
			}catch(SQLException e) {
				System.out.println(e.getMessage()+" : "+e.getSQLState());
				ex = e;
			}catch(Exception e) {
				System.out.println(e.getMessage());
				ex = e;
				conn=null;
			}
		}
		// When every attempt fails, the last recorded exception is rethrown.
		if (conn == null || conn.isClosed()) {
			throw ex;
		}
		return conn;
	}
	
	private static Properties generateProperties(String user, String pass) {
		Properties props = new Properties();
		props.setProperty("user", user);
		props.setProperty("password", pass);
		props.setProperty("connectTimeout", "7200");
		props.setProperty("autoReconnect", "true");
		props.setProperty("maxReconnects","100");
		return props;
	}


}
