package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import oracle.dbtools.raptor.newscriptrunner.ConnectionDetails;
import oracle.dbtools.raptor.newscriptrunner.ScriptUtils;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.FlagProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ParseConnectionSpecArgs;

/**
 * A StandardFormConnectorType describes connectors whose connection spec uses
 * the <i>standard</i> connection format of <i>username/password@db</i>. By default it adds the user, password,
 * URL, replace, save and save password properties.
 */
public abstract class StandardFormConnectorType extends AbstractConnectorType {
	protected StandardFormConnectorType( FlagProperty selector ) {
		this(selector, true);
	}

	/**
	 * Passing false lets a subclass register its own properties instead of user, password, URL,
	 * replace, save and save-password.
	 */
	protected StandardFormConnectorType( FlagProperty selector, boolean addDefaultProperties ) {
		super(selector);

		if (addDefaultProperties){
			addProperty(UserProperty.USER);
			addProperty(PasswordProperty.PASSWORD);
			addProperty(URLProperty.URL);
			addProperty(ReplaceFlag.REPLACE);
			addProperty(NameProperty.SAVE);
			addProperty(SavePasswordFlag.SAVEPWD);
		}
	}

	protected static boolean isNotEmpty(String user) {
		return user != null && !user.isEmpty();
	}

	/**
	 * The "connect " prefix makes the spec parse as CONNECT command text.
	 */
	protected static ConnectionDetails createConnectDetails(ParseConnectionSpecArgs args) {
		return ScriptUtils.getConnectionDetails("connect " + args.getConnectionSpec());
	}

	@Override
	public void parseConnectionSpec(ParseConnectionSpecArgs args) {
		super.parseConnectionSpec(args);
	}
}
