/*
 * Connects the standalone server to the installer's hooks and interactive install. `serve` passes
 * straight to a `ServeCommandLine` built from the same injected log, sink, system state and
 * configuration. The legacy-name methods map through `StandaloneSettings`. Every prompt method
 * returns a map from setting name to answer, and some chain into others: the protocol question
 * leads to the HTTPS port and certificate questions or to the HTTP port, and the certificate
 * question leads to the certificate and key files or to the HTTPS host name. All questions are
 * asked and answered on the one console made in the constructor.
 */
package oracle.dbtools.standalone;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.plugin.StandaloneProvider;
import oracle.dbtools.installer.plugin.StandalonePromptsProvider;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * The standalone server's part in the installer: its settings' legacy names, starting it once
 * the install has written the configuration, and the questions the interactive install asks about
 * it (protocol, ports, certificate, static resources).
 */
@Provides
public class StandaloneInstallerPlugin implements StandaloneProvider, StandalonePromptsProvider {
	private final CommandConsole console;
	private final ServeCommandLine serve;

	@Inject
	public StandaloneInstallerPlugin(@Named("commandlinelog") Log log, LogSink sink, SystemState system, ConfigurationContext conf) {
		// One console for every prompt below, built over the program's console with the shared
		// secrets store.
		this.console = CommandConsole.using(Secrets.getInstance(), system.console());
		this.serve = new ServeCommandLine(log, sink, system, conf);
	}

	@Override
	public void serve(LogSink sink, Level level, SystemState system, ConfigurationContext conf, Properties settings) throws Exception {
		serve.serve(sink, level, system, conf, settings);
	}

	@Override
	public String getContextPathLegacySetting() {
		return StandaloneSettings.legacySettingName(StandaloneSettings.CONTEXT_PATH);
	}

	@Override
	public String fromLegacySetting(String legacyName) {
		String current = StandaloneSettings.legacyToCurrentName(legacyName);
		// When no current name is found (null), the name given is passed through unchanged instead
		// of being lost.
		return current == null ? legacyName : current;
	}

	@Override
	public void removeEmptySettings(Map<String, String> installSettings, Remover remove) throws IOException {
		for (String name : StandaloneSettings.settings().keySet()) {
			// Only standalone settings are looked at: a key present with a null or empty value is
			// removed, absent keys are skipped, and other settings are left alone.
			if (installSettings.containsKey(name) && NullOrEmpty.nullOrEmpty(installSettings.get(name))) {
				remove.remove(name);
			}
		}
	}

	@Override
	public Map<String, String> promptApexImagePath(Configuration configuration, Map<String, String> parameters) throws IOException {
		Prompt imagesPrompt = Prompt.builder()
				.instruction(StandaloneMessages.from(StandaloneMessages.PROMPT_APEX_IMAGES))
				.build();
		// Offers the configured static folder as the default; an empty answer is accepted rather
		// than asked again.
		String folder = imagesPrompt.allowEmptyValuePrompt(console, configuration.get(StandaloneSettings.STATIC_PATH));
		// No folder: the server serves no static resources
		if (NullOrEmpty.nullOrEmpty(folder)) {
			return Maps.empty();
		}
		// Asks again, with no default, until the answer is an existing folder or empty; either
		// empty answer returns no setting at all, so the static path is left as it was.
		while (!Files.isDirectory(Paths.get(folder))) {
			console.println(StandaloneMessages.from(StandaloneMessages.ERR_APEX_FLDR_NOT_EXIST, folder));
			folder = imagesPrompt.allowEmptyValuePrompt(console, null);
			if (NullOrEmpty.nullOrEmpty(folder)) {
				return Maps.empty();
			}
		}
		// The folder is stored as answered; a relative answer is not made absolute here, unlike in
		// `file`.
		return setting(StandaloneSettings.STATIC_PATH, folder);
	}

	@Override
	public Map<String, String> promptHttpsHostName(Configuration configuration, Map<String, String> parameters) throws IOException {
		String host = configuration.get(StandaloneSettings.HTTPS_HOST);
		// Offers the configured host name, or "localhost" when none is set.
		String value = Prompt.builder()
				.instruction(StandaloneMessages.from(StandaloneMessages.PROMPT_SSL_HOST))
				.build()
				.prompt(console, NullOrEmpty.nullOrEmpty(host) ? "localhost" : host);
		return setting(StandaloneSettings.HTTPS_HOST, value);
	}

	@Override
	public Map<String, String> promptHttpPort(Configuration configuration, Map<String, String> parameters) throws IOException {
		return setting(StandaloneSettings.HTTP_PORT, port(StandaloneMessages.PROMPT_HTTP_PORT,
				configuration.get(StandaloneSettings.HTTP_PORT), "8080"));
	}

	@Override
	public Map<String, String> promptHttpsPort(Configuration configuration, Map<String, String> parameters) throws IOException {
		return setting(StandaloneSettings.HTTPS_PORT, port(StandaloneMessages.PROMPT_HTTPS_PORT,
				configuration.get(StandaloneSettings.HTTPS_PORT), "8443"));
	}

	@Override
	public Map<String, String> promptProtocolTypeAndCerticates(Configuration configuration, Map<String, String> parameters) throws IOException {
		// HTTPS is preselected only when the configuration already has an HTTPS port; otherwise
		// HTTP is.
		boolean https = !NullOrEmpty.nullOrEmpty(configuration.get(StandaloneSettings.HTTPS_PORT));
		Prompt protocolPrompt = Prompt.builder()
				.headingInstruction(StandaloneMessages.from(StandaloneMessages.PROMPT_PROTOCOL))
				.addOption(StandaloneMessages.from(StandaloneMessages.OPTION_HTTP), !https, PROTOCOL, "http")
				.addOption(StandaloneMessages.from(StandaloneMessages.OPTION_HTTPS), https, PROTOCOL, "https")
				.build();
		// Looks up the settings of the chosen option; the `PROTOCOL` key holds "http" or "https".
		String protocol = protocolPrompt.getOptionSettings(protocolPrompt.prompt(console)).get(PROTOCOL);
		if ("https".equals(protocol)) {
			// For HTTPS the port is asked first, then the certificate, and both answers are merged
			// into one map; the HTTP port is not asked.
			return Immutables.<String, String>maps().builder()
					.add(promptHttpsPort(configuration, parameters))
					.add(promptHttpsCertificate(configuration, parameters))
					.build();
		}
		// Any answer other than "https" falls back to asking for the HTTP port.
		return promptHttpPort(configuration, parameters);
	}

	@Override
	public Map<String, String> promptHttpsCertificate(Configuration configuration, Map<String, String> parameters) throws IOException {
		// "My certificate" is preselected only when a certificate file is already configured.
		boolean ownCertificate = !NullOrEmpty.nullOrEmpty(configuration.get(StandaloneSettings.HTTPS_CERT));
		Prompt certificatePrompt = Prompt.builder()
				.headingInstruction(StandaloneMessages.from(StandaloneMessages.PROMPT_CERTIFICATE_TYPE))
				.addOption(StandaloneMessages.from(StandaloneMessages.OPTION_SELF_SIGNED_CERT), !ownCertificate, CERTIFICATE, "self-signed")
				.addOption(StandaloneMessages.from(StandaloneMessages.OPTION_MY_SSL_CERT), ownCertificate, CERTIFICATE, "ssl")
				.build();
		String certificate = certificatePrompt.getOptionSettings(certificatePrompt.prompt(console)).get(CERTIFICATE);
		if ("ssl".equals(certificate)) {
			// Certificate file first, then key file; both are checked to exist and stored as
			// absolute paths.
			return Immutables.<String, String>maps().builder()
					.add(promptSSLCertificateFile(configuration, parameters))
					.add(promptSSLCertificateKeyFile(configuration, parameters))
					.build();
		}
		// A self-signed certificate is made for the host name when the server starts
		return promptHttpsHostName(configuration, parameters);
	}

	@Override
	public Map<String, String> promptSSLCertificateFile(Configuration configuration, Map<String, String> parameters) throws IOException {
		return setting(StandaloneSettings.HTTPS_CERT, file(StandaloneMessages.PROMPT_SSL_CERT,
				configuration.get(StandaloneSettings.HTTPS_CERT), StandaloneMessages.ERR_CERT_NOT_EXIST));
	}

	@Override
	public Map<String, String> promptSSLCertificateKeyFile(Configuration configuration, Map<String, String> parameters) throws IOException {
		return setting(StandaloneSettings.HTTPS_KEY, file(StandaloneMessages.PROMPT_SSL_CERT_KEY,
				configuration.get(StandaloneSettings.HTTPS_KEY), StandaloneMessages.ERR_CERT_KEY_NOT_EXIST));
	}

	/**
	 * Asks until the answer is a port number from 1 to 65535.
	 */
	private String port(String promptId, String current, String defaultPort) throws IOException {
		Prompt portPrompt = Prompt.builder().instruction(StandaloneMessages.from(promptId)).build();
		// The configured value wins over the default: no configured HTTP port offers "8080", while
		// a configured "9090" offers "9090".
		String defaultValue = NullOrEmpty.nullOrEmpty(current) ? defaultPort : current;
		while (true) {
			String value = portPrompt.prompt(console, defaultValue);
			try {
				int port = Integer.parseInt(value);
				// "0" and "70000" fail this range check and "abc" fails to parse; all three fall
				// through to the error message and are asked again.
				if (port > 0 && port <= 65535) {
					return value;
				}
			} catch (NumberFormatException e) {
				// asked again below
			}
			console.println(StandaloneMessages.from(StandaloneMessages.ERR_PORT_NUMBER, value));
		}
	}

	/**
	 * Asks until the answer is a file that exists, and gives its absolute path.
	 */
	private String file(String promptId, String current, String notExistId) throws IOException {
		Prompt filePrompt = Prompt.builder().instruction(StandaloneMessages.from(promptId)).build();
		while (true) {
			// The same default is offered each round, so a configured file that no longer exists
			// keeps being offered until another answer is typed.
			String value = filePrompt.prompt(console, current);
			Path path = Paths.get(value);
			if (Files.isRegularFile(path)) {
				// A relative answer such as "cert.pem" is resolved against the current folder, so
				// the stored path still works when the server resolves paths against its own
				// folder.
				return path.toAbsolutePath().toString();
			}
			console.println(StandaloneMessages.from(notExistId, value));
		}
	}

	private static Map<String, String> setting(String name, String value) {
		// A one-entry immutable map, so prompt results can be merged with the builder's `add` in
		// the callers above.
		ImmutableMap.Builder<String, String> setting = Immutables.<String, String>maps().builder();
		return setting.add(name, value).build();
	}

	/**
	 * Keys under which the certificate and protocol prompts store the chosen option's value; they
	 * are read back from `getOptionSettings` and are not names of configuration settings.
	 */
	private static final String CERTIFICATE = "certificate";
	private static final String PROTOCOL = "protocol";
}
