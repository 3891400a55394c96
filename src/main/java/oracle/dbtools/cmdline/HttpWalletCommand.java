/*
 * Builds a credential wallet for one HTTP host and user from command-line values, then saves it as
 * cwallet.sso in the given folder. execute reads the arguments and asks for a password through
 * readPassword. It stores either HTTP basic credentials or, when token-endpoint is present, OAuth
 * resource owner credentials tied to that endpoint and request format. The prompt wording follows
 * the same choice.
 */
package oracle.dbtools.cmdline;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.cmdline.io.CommandPrompt;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.wallet.Wallet;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.web.client.OAuthCredential;

@Provides
@Command(name = "http-wallet",
	description = @TranslatableText(type = CommandMessages.class, id = "HTTP_WALLET"),
	options = {
		@Option(type=String.class, name = "token-endpoint", description = @TranslatableText(type = CommandMessages.class, id = "HTTP_WALLET_TOKEN_ENDPOINT")),
		@Option(type=String.class, name = "request-format", description = @TranslatableText(type = CommandMessages.class, id = "HTTP_WALLET_OAUTH_TOKEN_REQUEST_FORMAT"))
	},
	arguments = {
		@Argument(type = String.class, name = "host", description = @TranslatableText(type = CommandMessages.class, id = "HTTP_WALLET_HOST")),
		@Argument(type = String.class, name = "user", description = @TranslatableText(type = CommandMessages.class, id =  "HTTP_WALLET_USER")),
		@Argument(type = String.class, name = "wallet-folder", description = @TranslatableText(type = CommandMessages.class, id = "HTTP_WALLET_FOLDER"))
	}
)
public class HttpWalletCommand implements CommandProvider {
	// Console that the password prompt is sent to and read from.
	private final CommandConsole console;

	@Inject
	HttpWalletCommand(CommandConsole console) {
		this.console = console;
	}
		
	@Override
	public void execute(Map<String, Object> values) throws Exception {
		String host = (String) values.get("host");
		String user = (String) values.get("user");
		String walletFolder = (String) values.get("wallet-folder");
		String tokenEndpoint = (String) values.get("token-endpoint");
		// The request format is parsed even when no token endpoint is given, but it is only used
		// in the resource owner branch below.
		OAuthCredential.RequestPayloadFormat requestFormat = OAuthCredential.RequestPayloadFormat.parse((String) values.get("request-format"));
		// Whether a token endpoint is present picks the prompt message, so the OAuth wording
		// appears only when resource owner credentials will be stored.
		char[] password = readPassword(console, user, (tokenEndpoint != null));
		Wallet.Builder builder = Wallet.builder();
		if (tokenEndpoint == null) {
			builder.setBasicCredentials(host, user, password);
		}
		else {
			// The endpoint text becomes a URI here, and the format is passed as its string form in
			// lower case.
			builder.resourceOwnerCredentials(host, user, password, URIs.create(tokenEndpoint), requestFormat.toString().toLowerCase());
		}
		Wallet wallet = builder.build();
		Path walletPath = Paths.get(walletFolder);
		Files.mkdirs(walletPath);
		// The wallet always goes to a file named cwallet.sso directly inside the given folder,
		// after Files.mkdirs has been called for that folder.
		Path autoLoginWallet = walletPath.resolve("cwallet.sso"); 
		try (OutputStream out = Files.outputStream(autoLoginWallet)) {
			wallet.write(out);
		}
	}
	
	// Derives a one-off prompt from PASSWORD_PROMPT through modify(), replacing only its message
	// with the basic or OAuth wording that names the user. It returns the characters the console
	// hands back.
	private static char[] readPassword(CommandConsole console, String username, boolean isResourceOwnerCredentials) throws IOException {
		CommandPrompt<char[]> prompt;
		if (isResourceOwnerCredentials) {
			prompt = PASSWORD_PROMPT.modify()
								    .prompt(RESOURCE_OWNER_CREDENTIALS.using(username))
								    .build();
		}
		else {
			prompt = PASSWORD_PROMPT.modify()
						   .prompt(HTTP_BASIC_CREDENTIALS.using(username))
						   .build();			
		}
		return console.get(prompt).get();
	}

	private static final TranslatableMessage HTTP_BASIC_CREDENTIALS = CommandMessages.from("HTTP_WALLET_ENTER_BASIC_PASSWORD");
	private static final String HTTP_WALLET_PASSWORD_PROPERTY = "http.wallet.password";
	// Visible to the rest of the package, and built from the http.wallet.password property name
	// with the basic message. Its initializer reads HTTP_BASIC_CREDENTIALS, which must stay
	// declared above it: static fields are set in text order, and one declared later would still
	// be null here.
	static final CommandPrompt<char[]> PASSWORD_PROMPT = CommandPrompt.storedPassword(HTTP_WALLET_PASSWORD_PROPERTY, HTTP_BASIC_CREDENTIALS);
	private static final TranslatableMessage RESOURCE_OWNER_CREDENTIALS = CommandMessages.from("HTTP_WALLET_ENTER_OAUTH_PASSWORD");
}
