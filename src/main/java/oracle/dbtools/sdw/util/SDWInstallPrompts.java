/*
 * Asks on the console which mix of the sdw, REST-enabled SQL and database API features to turn on,
 * and returns the choice as setting keys mapped to "true" or "false". A Builder takes the console
 * and an optional map of existing values. sdwInstallPrompts then works out a default answer from
 * those values, shows the five-option prompt with it, and returns the picked option's three
 * settings as a map.
 */
package oracle.dbtools.sdw.util;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.sdw.installer.SDWInstallMessages;

public class SDWInstallPrompts {
	private final CommandConsole console;
	private final Log log;
	/**
	 * Existing values, used only to pick the default answer; never null, since Builder.build puts
	 * an empty map in place of a missing one.
	 */
	private final Map<String, String> defaultSettings;
	private SDWInstallPrompts(CommandConsole console, Log log, Map<String, String> defaultSettings) {
		this.console = console;
		this.log = log;
		this.defaultSettings = defaultSettings;
	}

	public Map<String, String> sdwInstallPrompts() throws IOException {

		Map<String, String> featureMap = promptAdditionalFeatures();

		return Immutables.maps().builder() //
			.add( featureMap )
			.build();

	}

	/**
	 * Maps the three feature flags to one of the codes "1" to "5", comparing values without regard
	 * to case.
	 */
	private String getDefaultOption() {
		String featureSdw = defaultSettings.get("feature-sdw");
		String featureRestEnabled = defaultSettings.get("feature-rest-enabled-sql");
		String featureDbApi = defaultSettings.get("feature-db-api");

		// The hyphenated keys win, and the dotted keys are read only when all three hyphenated
		// ones are null or empty; a single hyphenated value hides every dotted one, and with
		// nothing in either set the default is "1".
		if (NullOrEmpty.nullOrEmpty(featureSdw) && NullOrEmpty.nullOrEmpty(featureRestEnabled) && NullOrEmpty.nullOrEmpty(featureDbApi)) {
			featureSdw = defaultSettings.get(SDWSettings.FEATURE_SDW);
			featureRestEnabled = defaultSettings.get("restEnabledSql.active");
			featureDbApi= defaultSettings.get("database.api.enabled");
			if (NullOrEmpty.nullOrEmpty(featureSdw) && NullOrEmpty.nullOrEmpty(featureRestEnabled) && NullOrEmpty.nullOrEmpty(featureDbApi)) {
				return OPTION_FEATURE_SDW;
			}
		} 

		// convert to lower case for checking
		featureSdw = (featureSdw != null? featureSdw.toLowerCase(): featureSdw);
		featureRestEnabled = (featureRestEnabled != null? featureRestEnabled.toLowerCase(): featureRestEnabled);
		featureDbApi = (featureDbApi != null? featureDbApi.toLowerCase(): featureDbApi);

		// Option 1 needs sdw true, while the other two may be empty or true; for example sdw
		// "TRUE", rest empty and dbapi "false" fails this test and ends at "5".
		if ("true".equals(featureSdw) && (NullOrEmpty.nullOrEmpty(featureRestEnabled) || "true".equals(featureRestEnabled)) && (NullOrEmpty.nullOrEmpty(featureDbApi) || "true".equals(featureDbApi)) ) {
			return OPTION_FEATURE_SDW;
		}
		// With sdw missing or false, the other two flags choose 2, 3 or 4; for example rest "true"
		// with dbapi empty gives "3".
		if (NullOrEmpty.nullOrEmpty(featureSdw) || "false".equals(featureSdw)) {
			if ("true".equals(featureRestEnabled) && "true".equals(featureDbApi)) {
				return OPTION_FEATURE_REST_ENABLED_SQL_DBAPI;
			}
			if ((NullOrEmpty.nullOrEmpty(featureDbApi) || "false".equals(featureDbApi)) && "true".equals(featureRestEnabled)) {
				return OPTION_FEATURE_REST_ENABLED_SQL;
			}
			if ((NullOrEmpty.nullOrEmpty(featureRestEnabled) || "false".equals(featureRestEnabled)) && "true".equals(featureDbApi)) {
				return OPTION_FEATURE_DBAPI;
			}
			// This branch and the fall-through below both return "5", so any mix not matched
			// above, such as sdw "yes", means no features.
			if ("false".equals(featureSdw) && "false".equals(featureRestEnabled) && "false".equals(featureDbApi) ) {
				return OPTION_NONE;
			}
		}

		return OPTION_NONE;
	}

	private Map<String, String> promptAdditionalFeatures() throws IOException{
		String defaultChoice = getDefaultOption();
		// The computed default goes to the prompt, and the answer is turned back into the chosen
		// option's settings.
		String choice = SDW_FEATURE_PROMPT.prompt(console, defaultChoice);
		Map<String, String> settings = SDW_FEATURE_PROMPT.getOptionSettings(choice);
		return settings;
	}

	

	/**
	 * Each option carries three key-value pairs that become the result map when it is chosen; the
	 * codes "1" to "5" below follow the same order, from all features on to all off.
	 */
	private static final Prompt SDW_FEATURE_PROMPT = Prompt.builder() //
			.headingInstruction(SDWInstallMessages.from("PROMPT_ADD_FEATURE") ) //
			.addOption(SDWInstallMessages.from("OPTION_SQLDEV_WEB"), "feature.sdw", "true", "restEnabledSql.active", "true", "database.api.enabled", "true") //
			.addOption(SDWInstallMessages.from("OPTION_REST_ENABLED_DBAPI"), "feature.sdw", "false", "restEnabledSql.active", "true", "database.api.enabled", "true") //
			.addOption(SDWInstallMessages.from("OPTION_REST_ENABLED_SQL"), "feature.sdw", "false", "restEnabledSql.active", "true", "database.api.enabled", "false") //
			.addOption(SDWInstallMessages.from("OPTION_DBAPI"), "feature.sdw", "false", "restEnabledSql.active", "false", "database.api.enabled", "true") //
			.addOption(SDWInstallMessages.from("OPTION_NONE"), "feature.sdw", "false", "restEnabledSql.active", "false", "database.api.enabled", "false") //
			.build();


	private static final String OPTION_FEATURE_SDW = "1";
	private static final String OPTION_FEATURE_REST_ENABLED_SQL_DBAPI = "2";
	private static final String OPTION_FEATURE_REST_ENABLED_SQL = "3";
	private static final String OPTION_FEATURE_DBAPI = "4";
	private static final String OPTION_NONE = "5";


	/**
	 * Throws an IOException when console is null, before any prompt can be shown.
	 */
	public static Builder builder(CommandConsole console, Log log) throws IOException {
		if (console == null) throw new IOException(SDWInstallMessages.getString("ERR_CONSOLE_NULL"));
		return new Builder(console, log);
	}

	public static class Builder {
		private Map<String, String> defaultValues;
		private final CommandConsole console;
		private final Log log;
		
		Builder(CommandConsole console, Log log) {
			this.console = console;
			this.log = log;
		}

		public SDWInstallPrompts build() {
			// A missing map becomes empty, so every lookup in getDefaultOption finds nothing and
			// the default is option 1.
			if (defaultValues == null) defaultValues = Maps.empty();
			return new SDWInstallPrompts(console, log, defaultValues);
		}

		public Builder defaultValues(Map<String, String> defaultValues) {
			this.defaultValues = defaultValues;
			return this;
		}

	}

}
