/*
 * Defines the connector type chosen by the THIRD or T flag, and turns a connect spec into URL,
 * user and password properties for a ThirdPartyConnector. Parsing checks that the URL carries a
 * non-Oracle prefix. Problems are recorded as errors on the args rather than thrown.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.text.MessageFormat;

import oracle.dbtools.raptor.newscriptrunner.ConnectionDetails;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.FlagProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ParseConnectionSpecArgs;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

public class ThirdPartyConnectorType extends StandardFormConnectorType {
	private static final String NAME = "THIRD";
	private static final String SHORT_NAME = "T";
	
	protected ThirdPartyConnectorType(FlagProperty selector) {
		super(selector);
	}
	
	public ThirdPartyConnectorType() {
		this(createSelectorProperty(NAME, SHORT_NAME));
	}
	
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getShortName() {
		return SHORT_NAME;
	}
	
	@Override
	public void parseConnectionSpec( ParseConnectionSpecArgs args ){
		super.parseConnectionSpec(args);
		
		// Without an explicit URL property, everything after the first '@' is taken, so
		// "u/p@jdbc:x:db" yields "jdbc:x:db". A spec with no '@' adds an error and leaves url
		// null.
		String url = args.getPropertyValue(URLProperty.URL);
		if( url == null ) {
			String spec = args.getConnectionSpec();
			int idx = spec.indexOf('@');
			if( idx < 0 ) {
				args.addError(MessageFormat.format(Messages.getString(Messages.Key.URL_UNAVAILABLE), getName(), spec));
			}
			else {
				url = spec.substring(idx+1);
			}
		}

		if( url != null ) {
			// Only a URL that hasNonOracleStub accepts is stored as the URL property; any other
			// URL adds an error.
			if (! SQLPLUSUtil.hasNonOracleStub(url))
			{
				args.addError(MessageFormat.format(Messages.getString(Messages.Key.INVALID_PREFIX), getName(), url));	
			} else {
				args.setPropertyValue(URLProperty.URL, url);

			}
		}


		// The spec is parsed again as a connect command to pick up the user and password, even if
		// errors were added above. Empty values leave the existing properties unchanged, and the
		// password is stored wrapped in a SealedString.
		ConnectionDetails cd = createConnectDetails(args);
		
		String user = cd.getConnectName();
		if( isNotEmpty(user) ) {
			args.setPropertyValue(UserProperty.USER, user);
		}

		String password = cd.getConnectPassword();
		if( isNotEmpty(password) ) {
			args.setPropertyValue(PasswordProperty.PASSWORD, new SealedString(password));
		}		
	}
	
	@Override
	public ThirdPartyConnector createConnector( ConnectorArgs args ) {
		return new ThirdPartyConnector(args);
	}
}
