/*
 * Describes an Oracle standard-form connector type: it registers role and edition properties,
 * turns a parsed connection spec into typed property values, and builds connectors with their
 * authentication plugins attached. parseConnectionSpec runs the base parse, then validates plugin
 * options and copies user, password, URL, role and edition out of the ConnectionDetails.
 * createConnector asks the subclass for the connector and installs each plugin whose selector
 * property was given.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.text.MessageFormat;

import oracle.dbtools.raptor.newscriptrunner.ConnectionDetails;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectPlugin;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectPluginCategory;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectPluginType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Connector;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.FlagProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ParseConnectionSpecArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.PropertyValues;

public abstract class OracleStandardFormConnectorType extends StandardFormConnectorType
{
  protected OracleStandardFormConnectorType(FlagProperty selector)
  {
    super(selector);
    addProperty(RoleProperty.ROLE);
    addProperty(EditionProperty.EDITION);
  }

  @Override
  public boolean supportsConnectPlugin(ConnectPluginType type)
  {
    // Only plugins in the Oracle authentication category are accepted for this connector type.
    return ConnectPluginCategory.ORACLE_AUTHENTICATION.equals(type.getAddinCategory());
  }

  @Override
  public void parseConnectionSpec(ParseConnectionSpecArgs args)
  {
    super.parseConnectionSpec(args);
    
    ConnectPluginType authOption = null;
    // A plugin-specific property given without that plugin's selector is an error. A second
    // selector reports one error naming both and stops the scan, so at most one plugin passes
    // validation.
    for(ConnectPluginType plugin : plugins)
    {
      FlagProperty selector = plugin.getSelectorProperty();
      if( null == args.getPropertyValue(selector) )
      {
        for(Property<?> pluginProp : plugin.getProperties())
        {
          if( null != args.getPropertyValue(pluginProp) )
          {
            args.addError(MessageFormat.format(Messages.getString(Messages.Key.ERROR_AUTHENTICATION_TYPE_MISSING), pluginProp.getName(), selector.getName()));
          }
        }
      }
      else
      {
        if( authOption != null )
        {
          args.addError(MessageFormat.format(Messages.getString(Messages.Key.ERROR_TOO_MANY_AUTHENTICATION_TYPES), authOption.getSelectorProperty().getName(), selector.getName()));
          break;
        }
        authOption = plugin;
      }
    }
    
    ConnectionDetails cd = createConnectDetails(args);
    
    String userName = cd.getConnectName();
    if( userName != null )
    {
      userName = userName.trim();
      // Only unquoted names are checked: after trimming, a name not both starting and ending with
      // a double quote may not contain a dot. So scott.hr is rejected while "scott.hr" in quotes
      // is accepted.
      if( userName.length() > 0 && (userName.charAt(0) != '"' || userName.charAt(userName.length()-1) != '"') )
      {
        if( userName.contains(".") )
        {
          args.addError(MessageFormat.format(Messages.getString(Messages.Key.INVALID_USERNAME), userName));
        }
      }
    }
    
    // Reads the name again from cd, so the trim above affects only validation, not the stored
    // value.
    String user = cd.getConnectName();
    if (isNotEmpty(user))
    {
      args.setPropertyValue(UserProperty.USER, user);
    }

    String password = cd.getConnectPassword();
    if (isNotEmpty(password))
    {
      // The password is stored wrapped in SealedString rather than as a plain String.
      args.setPropertyValue(PasswordProperty.PASSWORD, new SealedString(password));
    }

    String url = cd.getConnectDB();
    if (isNotEmpty(url))
    {
      args.setPropertyValue(URLProperty.URL, url);
    }
    else if( args.getPropertyValue(URLProperty.URL) == null )
    {
      // URL can only be omitted if the connect string is specified for the current connector type
      ConnectorType currentConnectorType = args.getScriptRunnerContext().getService(ConnectionContext.class).getCurrentConnectorType();
      // A missing URL is an error only when a current connector type exists and is of a different
      // class; with no current connector type none is reported.
      Class<? extends ConnectorType> connectorTypeClass = currentConnectorType != null ? currentConnectorType.getClass() : null;
      if (connectorTypeClass != null && !this.getClass().equals(connectorTypeClass) )
      {
        args.addError(Messages.getString(Messages.Key.URL_UNAVAILABLE));
      }
    }

    String role = cd.getRole();
    if (isNotEmpty(role))
    {
      // Split on runs of spaces, and only a two-word clause is kept, storing its second word. For
      // example "as sysdba" stores "sysdba", while a single word or three words leave the role
      // unset.
      String[] roleWords = role.split("[ ]+");
      if (roleWords.length == 2) {
        args.setPropertyValue(RoleProperty.ROLE, roleWords[1]);
      }
    }

    String edition = cd.getEdition();
    if (isNotEmpty(edition))
    {
      args.setPropertyValue(EditionProperty.EDITION, edition);
    }
  }

  @Override
  public final Connector createConnector(ConnectorArgs args)
  {
    OracleStandardFormConnector connector = createConnectorImpl(args);
    
    PropertyValues props = args.getPropertyValues();
    // Plugins are installed in list order, and installPlugin keeps only the last one, which
    // matches the single-selector rule enforced in parseConnectionSpec.
    for(ConnectPluginType pluginType : plugins)
    {
      if( null != props.getValueOf(pluginType.getSelectorProperty()) )
      {
        ConnectPlugin plugin = pluginType.createConnectAddin(args);
        connector.installPlugin(plugin);
      }
    }
    
    return connector;
  }
  
  protected abstract OracleStandardFormConnector createConnectorImpl(ConnectorArgs args);
}
