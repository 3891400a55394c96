package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.text.MessageFormat;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ParseConnectionSpecArgs;

/**
 * Connections to the Oracle database, through the Oracle JDBC driver: the database is an Oracle
 * connect identifier or a jdbc:oracle: URL.
 */
public class OracleConnectorType extends OracleStandardFormConnectorType
{
  private static final String NAME = "ORACLE";
  private static final String SHORT_NAME = "O";

  public OracleConnectorType()
  {
    super(createSelectorProperty(NAME, SHORT_NAME));
  }

  @Override
  public String getName()
  {
    return NAME;
  }

  @Override
  public String getShortName()
  {
    return SHORT_NAME;
  }

  /**
   * A JDBC URL of another driver is left to the connector type of that driver.
   */
  @Override
  public void parseConnectionSpec(ParseConnectionSpecArgs args)
  {
    // The base parsing runs first, so the URL it reads is in place below.
    super.parseConnectionSpec(args);
    String url = args.getPropertyValue(URLProperty.URL);
    if (url != null)
    {
      String lower = url.trim().toLowerCase(Locale.US);
      if (lower.startsWith("jdbc:") && !lower.startsWith("jdbc:oracle:"))
      {
        // The message gets the type name as {0} and the URL as {1}.
        args.addError(MessageFormat.format(Messages.getString(Messages.Key.INVALID_PREFIX), getName(), url));
      }
    }
  }

  @Override
  protected OracleStandardFormConnector createConnectorImpl(ConnectorArgs args)
  {
    return new OracleConnector(args);
  }
}
