package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.newscriptrunner.ConnectionDetails;
import oracle.dbtools.raptor.newscriptrunner.ICommandHistory;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;
import oracle.dbtools.raptor.newscriptrunner.ScriptUtils;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.net.NetCommand;
import oracle.dbtools.raptor.nls.NLSLang;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

/**
 * A StandardFormConnector provides logic for connecting to a database where the connection spec uses
 * the <i>default</i> connection format. Derived classes are expected to implement the createConnection method which
 * knows how to create a database connection using the specific connector details.
 */
public abstract class StandardFormConnector extends AbstractConnector {
	protected StandardFormConnector(ConnectorArgs args) {
		super(args);
	}

	/**
	 * Returns the new connection, or null when none was made. On failure the current connection is
	 * left alone and the reason goes out as ERROR_MESSAGE, unless the context has exited.
	 */
	@Override
	public Connection connect() {
		//Make note of the existing connection if there is one
		Connection oldConnection = ctx.getCurrentConnection();

        //keep track of messages for the user
        ArrayList<String> urlMessage = new ArrayList<String>();

		ConnectionDetails cd = createConnectionsDetails();
		// Keep the password out of the command history
		if(System.getProperty("dev.flag") == null) {
		    String passwd = cd.getConnectPassword();
		    if(passwd != null && !passwd.isEmpty()) {
                String localSql = cmd.getSql().trim();
                String redactedLocalSql = redact(localSql, passwd);
                ICommandHistory history = (ICommandHistory)ctx.getProperty("sqlcl.ihistorycommand");
                if(ctx.getTopLevel() && history != null && !history.isDisabled()) {
                    ctx.getProperties().put("sqlcl.history.modified.line", redactedLocalSql);                
                }
		    }
		}
		
		// A usage request never connects. During the initial login the usage text is replaced by
		// an empty report, leaving only SP2-0306.
		if (cd.getCallUsage()) {
		    Boolean  inSQLCLLogin = ((Boolean) ctx.getProperty("sqlcl.script.ininitialconnect")); 
		    SQLPLUSUtil.report(ctx, "SP2-0306: Invalid option.");
		    String toReport = ""; 
		    if(inSQLCLLogin == null || inSQLCLLogin.equals(Boolean.FALSE)) {
		        toReport = oracle.dbtools.raptor.newscriptrunner.Messages.getString("SQLPLUS.1")+"\n"+ oracle.dbtools.raptor.newscriptrunner.Messages.getString("SQLPLUS.LOGON_PROXY");
		    }
		    SQLPLUSUtil.report(ctx,toReport);
            return null;
		}

        // Create the new connection
		Connection newConnection = null;
		try {
			boolean complete = completeConnectionDetails(oldConnection, cd);

			String userName = stringify( properties.getValueOf(UserProperty.USER) );

			// Values parsed from the spec fill the user and password only when the properties are
			// empty, so an explicit property always wins.
			if( userName.isEmpty() ) {
                String newUserName = cd.getConnectName();
                properties.setValueOf(UserProperty.USER, newUserName);
            }

			String passwd = stringify( properties.getValueOf(PasswordProperty.PASSWORD) );

			if( passwd.isEmpty() ) {
                String newPassword = cd.getConnectPassword();
                properties.setValueOf(PasswordProperty.PASSWORD, new SealedString(newPassword));
            }

			//Create a new connection, if we're still going, and it's OK to do so.
			if (!ctx.getExited() && complete){
				//Some callers supply the connection info, so if present, use it
				if (cd.getConnection() != null){
					// Clearing the supplied connection in the details stops the finally block from
					// closing the connection being returned.
					newConnection = cd.getConnection();
					cd.setConnection(null);
				}
				else {
					newConnection = getNewConnection(urlMessage, cd.getConnectName(), cd.getConnectPassword(), cd.getConnectDB(), cd.getRole());
				}
			}
		}
		finally {
		    
			//Close the original connection that we were given, if any.
			if (cd.getConnection() != null){
				// Still set only when the supplied connection was not taken over, for example
				// after the context exited or completion returned false.
				try {
					cd.getConnection().close();
				}
				catch (SQLException e){
					Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(),e);
				}
			}

			if (newConnection != null){
			    String url = (String)ctx.getProperty("cli.conn.url");
			    // A null cli.conn.url counts as non-HTTP; only http: or https: prefixes mark the
			    // connection as HTTP.
			    ScriptUtils.setHttpCon(newConnection, ctx, (String)ctx.getProperty("cli.conn.url")!=null? (url.startsWith("http:")||url.startsWith("https:")):false);
				if (cd.getEdition() != null && cd.getEdition().trim().length() > 0){
					try {
						//Set the session's edition
						newConnection.createStatement().execute(MessageFormat.format("alter session set edition={0}", cd.getEdition()));
					}
					catch (SQLException e){
						//If there was a problem then close the connection we just opened
						try {
							// Nulling the connection sends this path into the failure report
							// below, so the previous connection stays current.
							newConnection.close();
							newConnection = null;
						}
						catch (SQLException f){
							Logger.getLogger(getClass().getName()).log(Level.WARNING, f.getStackTrace()[0].toString(),f);
						}

						//Display the error, and leave the original connection unchanged
						ctx.write(e.getLocalizedMessage() + "\n");
						Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(),e);
					}
				}
			}
		}

		if (!ctx.getExited()){
			//If we couldn't make a connection, report why.
			if (newConnection == null) {
                String failed="";
                // Classic mode reports only the first non-empty message; otherwise all are joined
                // with no separator. For ["", "A", "B"] that gives "A" or "AB".
                for (String outln: urlMessage) {
                	if (!ctx.isSQLPlusClassic()) {
                		failed+=outln;
                	} else {
	                	if (outln!=null && !outln.equals("")) {
	                		failed = outln;
	                		break;
	                	}
                	}
                }
				propertyConsumer.accept(ConnectionProperty.ERROR_MESSAGE, failed);
				return newConnection;
			}

			//Let derived classes prepare the new connection
			prepareConnection(newConnection);

			//Get the connect identifier.
			String connectIdent = cd.getConnectDB();
			// With no identifier in the spec, LOCAL (Windows) or TWO_TASK is used, and either may
			// be null.
			if (connectIdent == null || connectIdent.equals("")){
                if (System.getProperty("os.name").startsWith("Windows"))
                    connectIdent = System.getenv("LOCAL");
                else
                    connectIdent = System.getenv("TWO_TASK");
            }

			//Change the role
			String cleanRole = cd.getRole();
			// A null or blank role becomes NOTSYSDBA, and any other role is trimmed and
			// upper-cased: " sysdba " becomes "SYSDBA".
			if (cleanRole==null) {
			    cleanRole = "NOTSYSDBA";
			}
			cleanRole = cleanRole.trim().toUpperCase();

            if (cleanRole.equals(""))
                cleanRole = "NOTSYSDBA";

			propertyConsumer.accept(ConnectionProperty.DEF_PRIVILEGE, cleanRole);
			// The default connect identifier is set only for lengths 2 to 80.
			if (connectIdent != null && connectIdent.length() > 1  && connectIdent.length() < 81){
				propertyConsumer.accept(ConnectionProperty.DEF_CONNECT_IDENTIFIER, connectIdent);
			}

            // Report a connection to an idle instance under preliminary authentication
            if(ctx.getProperty("script.runner.PRELIM_AUTH")!= null && ctx.getProperty("script.runner.PRELIM_AUTH").equals(Boolean.TRUE)) {
                if(ctx.getProperty("script.runner.sqlplus.silent")==null) {
                    if(ctx.isSQLPlusClassic()) {
                        SQLPLUSUtil.report(ctx, ScriptRunnerDbArb.getString("CONNECTIDLECLASSIC"));                        
                    } else {
                        SQLPLUSUtil.report(ctx, ScriptRunnerDbArb.getString("CONNECTIDLE"));
                    }
                }
            }
			
            // Setup NLS Session
			// hide echo
			Boolean oldEcho = ctx.isEchoOn();
			// Echo is restored in finally, so a failing NLS setup cannot leave echo changed.
			try {
				if (NLSLang.isNLSLANGSet()){
					//Set up the nls session params
					NLSLang.setupNLSSession(ctx, newConnection);
				}
			} finally {
				SQLPLUSUtil.forceEcho(ctx, oldEcho, true);
			}
		}

		return newConnection;
	}

	/**
	 * Hook for subclasses; returning false skips opening a connection, which is then reported as a
	 * failure.
	 */
	protected boolean completeConnectionDetails(Connection conn, ConnectionDetails cd){
		return true;
	}

	/**
	 * Create a connection based on the given details.
	 * @param urlMessage a list of messages to display to the user with details of the attempted connection (mainly used for errors)
	 * @param connectName the name used to connect to the database
	 * @param connectPassword the password used to connect to the database
	 * @param connectDB information about how to find the database
	 * @param role the role used to connect to the database
	 * @return a record holding the new connection, or null if one couldn't be established
	 */
	protected abstract ConnectionRec createConnection(List<String> urlMessage, String connectName, String connectPassword, String connectDB, String role);

	/**
	 * A non-null url makes getNewConnection save a net entry on the command line.
	 */
	protected class ConnectionRec {
		Connection connection;
		String url;

		public ConnectionRec (Connection connection){
			this(connection, null);				
		}

		public ConnectionRec (Connection connection, String url){
			this.connection = connection;
			this.url = url;				
		}
	}

	protected void prepareConnection(Connection newConnection) {
	}

	//Get a new connection through createConnection and set it up.
	protected Connection getNewConnection(ArrayList<String> urlMessage, String connectName, String connectPassword, String connectDB, String role){
		// A null record or a record without a connection means failure. NLS setup is skipped under
		// preliminary authentication. The net entry is saved unless script.runner.setnet is
		// READONLY.
		ConnectionRec connectionRec = createConnection(urlMessage, connectName, connectPassword, connectDB, role);

		if (connectionRec == null || connectionRec.connection == null){
			return null;
		}
		
		Boolean prelim = ((Boolean) ctx.getProperty("script.runner.PRELIM_AUTH"));
		if(prelim==null || prelim.equals(Boolean.FALSE)) {
        // Setup NLS
			SQLPLUSUtil.setupNLS(connectionRec.connection, ctx);
		}
		//If we have net details, save them
		if (connectionRec.url != null && ctx.isCommandLine()){

			if (ctx.getProperty("script.runner.setnet") == null || ((ctx.getProperty("script.runner.setnet") != null) && (!((String) ctx.getProperty("script.runner.setnet")).equals("READONLY")))){
				NetCommand.add(ctx,(String)ctx.getProperty("script.runner.setnetoverwrite"), connectionRec.url, connectionRec.url, false);
			}
		}
		// Clears the stored error message once a connection is obtained.
		ctx.putProperty("sqldev.last.err.message.forsqlcode", null);
		return connectionRec.connection;
	}

	/**
	 * Rebuilds a CONNECT spec from the properties and records where '/' and '@' fall. For user
	 * scott, password pw, url db and role sysdba it gives "scott/pw@db as sysdba" with slash 5 and
	 * at 8. The '/' or '@' part is kept when the parsed spec had one, even if the value is empty.
	 */
	private ConnectionDetails createConnectionsDetails() {
		ConnectionDetails cd = ScriptUtils.getConnectionDetails("connect " + stringify(connectionSpec));
		String url = stringify( properties.getValueOf(URLProperty.URL) );
		String user = stringify( properties.getValueOf(UserProperty.USER) );
		String password = stringify( properties.getValueOf(PasswordProperty.PASSWORD) );
		String role = stringify( properties.getValueOf(RoleProperty.ROLE) );
		if (!role.equals("")) {
			role = "as " + role;
		}
		String edition = stringify( properties.getValueOf(EditionProperty.EDITION) );

		StringBuilder buff = new StringBuilder();
		buff.append(user);
		int slash;
		if (cd.getSlash() == -1 && password.isEmpty()) {
			slash = -1;
		} else {
			slash = buff.length();
			buff.append('/').append(password);
		}
		int at;
		if (cd.getAt() == -1 && url.isEmpty()) {
			at = -1;
		} else {
			at = buff.length();
			buff.append('@').append(url);
		}
		if (!role.isEmpty()) {
			buff.append(' ').append(role);
		}
		if (!edition.isEmpty()) {
			buff.append(' ').append("edition=").append(edition);
		}

		return new ConnectionDetails(buff.toString(), cd.isCallDialog(), user, password, url, role, cd.getRoleBad(), at, slash, null, edition);
	}

    /**
     * Strips the password from the command text. "connect scott/pw@db" becomes "connect scott@db",
     * and "-password pw " is removed. The password is matched literally and case-sensitively.
     * Option names match in any case, and the option forms need trailing whitespace.
     */
    private String redact(String sql, String passwd) {
        // quote the passwd
        String quotedPasswd = Pattern.quote(passwd);
        sql =
                sql.replaceAll("\\-(?i)" + PasswordProperty.PASSWORD.getName() +
                               "(?-i)(?:\\s|=|:)" + quotedPasswd + "\\s+",
                               ""); // long form
        sql =
                sql.replaceAll("\\-(?i)" + PasswordProperty.PASSWORD.getShortName() +
                               "(?-i)(?:\\s|=|:)" + quotedPasswd + "\\s+",
                               ""); // short form
        sql = sql.replaceAll("/" + quotedPasswd + "@", "@"); // user/pw@db
        sql = sql.replaceAll("/" + quotedPasswd + "\\s*$", ""); // user/pw

        return sql;
    }

	/**
	 * Null becomes "", so callers can use isEmpty without null checks.
	 */
	private String stringify(Object value ) {
		return value != null ? value.toString() : "";
	}
}
