package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.jdbc.datasource.OracleDataSource;

/**
 * Connects to the Oracle database through the thin driver. The database is a jdbc:oracle: URL or
 * a connect identifier, which becomes {@code jdbc:oracle:thin:@<identifier>}; without one, the
 * driver uses the local database.
 */
public class OracleConnector extends OracleStandardFormConnector
{
  private static final String THIN_PREFIX = "jdbc:oracle:thin:@";

  public OracleConnector(ConnectorArgs args)
  {
    super(args);
  }

  @Override
  protected ConnectionRec createOracleStandardFormConnection(List<String> urlMessage, String connectDB, Properties props)
  {
    String url;
    // Blank or absent gives "jdbc:oracle:thin:@"; "db1:1521/svc" gives
    // "jdbc:oracle:thin:@db1:1521/svc".
    if (connectDB == null || connectDB.trim().isEmpty())
    {
      url = THIN_PREFIX;
    }
    else if (connectDB.trim().toLowerCase(Locale.US).startsWith("jdbc:oracle:"))
    {
      // Matched ignoring case, so "JDBC:ORACLE:THIN:@db1" is kept as typed, trimmed.
      url = connectDB.trim();
    }
    else
    {
      url = THIN_PREFIX + connectDB.trim();
    }
    try
    {
      Connection connection = logConnectionURL(urlMessage, props.getProperty("user"), url, props, true);
      // No connection gives no record, which tells the caller the attempt failed.
      return connection == null ? null : new ConnectionRec(connection);
    }
    catch (Throwable t)
    {
      // The reason is already in urlMessage, which the caller reports.
      Logger.getLogger(getClass().getName()).log(Level.FINE, t.getLocalizedMessage(), t);
      return null;
    }
  }

  @Override
  protected void configureDataSource(OracleDataSource dataSource, String url, Properties props) throws SQLException
  {
    dataSource.setURL(url);
    // The URL and all connection properties, the user included, go to the data source.
    dataSource.setConnectionProperties(props);
  }
}
