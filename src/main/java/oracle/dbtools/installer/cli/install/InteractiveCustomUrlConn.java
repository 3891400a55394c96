/*
 * Prompts for a custom database URL and splits it into host, port and service name or SID through
 * CustomUrlParser. promptCustomUrlConn takes its default from the db-custom-url option or the
 * db.customURL setting. It records the answer together with the connection type and merges in the
 * parts that customUrlDetails extracts. A builder supplies the console, log, options and
 * configuration, and rejects a missing console.
 */
package oracle.dbtools.installer.cli.install;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.utils.CustomUrlParser;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

public class InteractiveCustomUrlConn extends BaseInteractive {

	
	private final Map<String,String> cmdOptions;
	private final Configuration conf;
	private final CommandConsole console;
	private final Log log;

	public InteractiveCustomUrlConn(CommandConsole console, Log log, Map<String,String> cmdOptions, Configuration conf) {
		this.console = console;
		this.log = log;
		this.cmdOptions = cmdOptions;
		this.conf = conf;

	}

	public Map<String,String> promptCustomUrlConn() throws Exception{
		// The result always carries db.connectionType=customurl and the URL exactly as entered;
		// parsed parts are added under customUrl.* keys.
		ImmutableMap.Builder<String,String> connInfoMap = Immutables.maps().builder().add("db.connectionType","customurl");
		
		// The default shown comes from the db-custom-url command-line option or the db.customURL
		// setting.
		String defaultCustomUrl = getConnectionDefaultValue(cmdOptions,conf, "db-custom-url", "db.customURL");
		String customUrl = DB_CUSTOMURL_PROMPT.prompt(console,defaultCustomUrl);
		connInfoMap.add("db.customURL",customUrl);
		log.fine("custom url="+customUrl);
		
		Map<String,String> customUrlMap = customUrlDetails(customUrl);
		connInfoMap.add(customUrlMap);

		return connInfoMap.build();

	}
	
	/**
	 * A null URL yields an empty map. Only non-null parts are added, and the service name takes
	 * precedence: when the parser finds both a service name and a SID, only customUrl.servicename
	 * is stored.
	 */
	public static Map<String,String> customUrlDetails(String customUrl) {
		ImmutableMap.Builder<String,String> customUrlMap = Immutables.maps().builder();
		if (customUrl != null) {
			CustomUrlParser custom = new CustomUrlParser(customUrl);

			String host = custom.getHostname();
			String port = custom.getPort();
			String servicename = custom.getServicename();
			String sid = custom.getSid();
			
			if (host != null) { customUrlMap.add("customUrl.host",host); }
			if (port != null) { customUrlMap.add("customUrl.port",port); }
			
			if (servicename != null) {
				customUrlMap.add("customUrl.servicename", servicename);
			} else if (sid != null) {
				customUrlMap.add("customUrl.sid", sid);
			}
		}
		return customUrlMap.build();
	}


	private static final Prompt DB_CUSTOMURL_PROMPT = Prompt.builder().
			instruction(InstallCommandLineMessages.from("PROMPT_CUSTOM_URL")).
			build();



	/**
	 * A null console is rejected with IOException before any builder exists.
	 */
	public static Builder builder(CommandConsole console, Log log) throws IOException {
		if (console == null) {
			throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
		}
		return new Builder(console, log);
	}

	public static class Builder {
		private Map<String,String> cmdOptions;
		private Configuration conf;
		private final CommandConsole console;
		private final Log log;

		Builder(CommandConsole console, Log log) {
			this.console = console;
			this.log = log;
		}

		/**
		 * A missing cmdOptions becomes an empty map so the default lookup never hits null; conf
		 * may stay null.
		 */
		public InteractiveCustomUrlConn build() {
			if (cmdOptions == null) {
				cmdOptions = Maps.empty();
			}
			return new InteractiveCustomUrlConn(console, log, cmdOptions, conf);
		}

		public Builder cmdOptions(Map<String,String> cmdOptions) {
			this.cmdOptions = cmdOptions;
			return this;
		}

		public Builder configuration(Configuration conf) {
			this.conf = conf;
			return this;
		}
	}
}
