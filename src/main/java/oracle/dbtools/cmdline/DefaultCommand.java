/*
 * Routes the legacy install command by inspecting the configuration folder and running the setup,
 * migrate, migrateV2 or verify-schema sub-command, whose classes are looked up by name in the
 * incoming values map and instantiated through the injected factory. It then loads the install
 * parameter file (the one given, or params/ords_params.properties beside the war) into one
 * Properties object. That object is used to decide whether to start standalone mode, to optionally
 * save the answer back to the file, and, when standalone is not started, to delete a parameter
 * file whose file.creator is sqldev.
 */
package oracle.dbtools.cmdline;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.di.Factory;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.install.InstallerFilePermission;
import oracle.dbtools.common.util.Console;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.conf.legacy.LegacyConfiguration;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Argument;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.cmdline.annotations.Option;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;

/**
 * Setup command.
 */
@Provides
@Command(
    name = "install-legacy",
    description = @TranslatableText(type = CommandMessages.class, id = "DEFAULT_CMD_DESCRIPTION"),
    options = {
            @Option(name = "parameterFile",
                    description = @TranslatableText(type = CommandMessages.class, id = "PARAMETERFILE")),
            @Option(name = "saveParameters",
                    hasArgument = false,
                    description = @TranslatableText(type = CommandMessages.class, id = "RECORD_OPTION")),
            @Option(name = "silent",
                    hasArgument = false,
                    description = @TranslatableText(type = CommandMessages.class, id = "SILENT_OPTION")),
            @Option(name = "logDir",
                    description = @TranslatableText(type = CommandMessages.class, id = "INSTALL_LOGDIR"))
    },
    arguments = {
            @Argument(
                    name = "installtype",
                    description = @TranslatableText(type = CommandMessages.class, id = "INSTALL_TYPE"))
    })
public class DefaultCommand implements CommandProvider {

    // The war path is kept as a File so getParamFile can resolve the default parameter file in its
    // parent folder, and conf is the folder that configState inspects.
    @Inject
    public DefaultCommand(@Named("war") Path war,
                          @Named("conf-folder")Path conf,
                          Factory factory)  {
        this.war = war.toFile();
        this.conf = conf;
        this.factory = factory;
    }

    @Override
    public void execute(Map<String, Object> values) throws Exception {
        // A missing or empty installtype becomes "simple", which is the value forwarded to the
        // sub-commands and compared with "advanced" below.
        String installType = getInstallType((String)values.get("installtype"));
        // Only these six keys are forwarded to the sub-command; the command classes stay in
        // values, where command() looks them up.
        Map<String,Object> requiredValues = (Map)Maps.builder().
                add("installer", values.get("installer")).
                add("installtype",installType).
                add("silent",values.get("silent")).
                add("parameterFile",values.get("parameterFile")).
                add("saveParameters",values.get("saveParameters")).
                add("logDir",values.get("logDir")).
                build();
        
        // configState only returns NEEDS_MIGRATE_V2, VERIFY_SCHEMA, NEEDS_MIGRATE_V1 or
        // NEEDS_CONFIG, so each reachable state has a case below.
        ConfigState state = configState(conf);
        switch (state) {
            case VERIFY_SCHEMA:
                CommandProvider verifySchema = command(values, "verify-schema");
                verifySchema.execute(requiredValues);
                break;
                
            case NEEDS_MIGRATE_V1:
                CommandProvider migrate = command(values, "migrate");
                migrate.execute(requiredValues);
                break;
                
            case NEEDS_MIGRATE_V2:
                CommandProvider migrateV2 = command(values, "migrateV2");
                migrateV2.execute(requiredValues);
                break;
                
            case NEEDS_CONFIG:
                CommandProvider setup = command(values, "setup");
                setup.execute(requiredValues);
                break;
        }
        
        // Throws IOException when an explicitly named file is missing; the default path is not
        // checked, and a missing default file just yields empty properties.
        String paramFile = getParamFile(values);
        Properties installProps = getProperties(paramFile);
        // An absent silent value counts as false; a present one must be a Boolean, or the cast
        // fails.
        boolean silent = values.get("silent") != null && (boolean)values.get("silent");
        
        // Check if standalone mode should be enabled
        boolean startStandalone = false;
        // On an already configured folder with an interactive simple run not created by sqldev,
        // the existence of standalone/standalone.properties decides without prompting; for
        // example, rerunning on a configured folder that has that file starts standalone directly.
        // Every other case goes through the prompt or the standalone.mode parameter.
        if (state == ConfigState.VERIFY_SCHEMA && !isSqlDevCreator(installProps) && !silent && 
            !"advanced".equals(installType)) {
            startStandalone = standalonePropertiesExist();
        } else {
            startStandalone = standaloneModeParameter(values,installProps,paramFile);
        }
        
        if (startStandalone) {
            // The standalone command receives the loaded properties under install.params and the
            // state name under config.state, in addition to the install options.
            Map<String,Object> standAloneValues = (Map)Maps.builder().
                    add("installtype",installType).
                    add("parameterFile",values.get("parameterFile")).
                    add("saveParameters",values.get("saveParameters")).
                    add("install.params",installProps).
                    add("config.state", state.toString()).
                    build();
            
            CommandProvider standalone = command(values, "standalone");
            standalone.execute(standAloneValues);
        } else {
            // The parameter file is removed only on the non-standalone path, and only if it was
            // created by sqldev.
            cleanup(installProps,paramFile);
        }
    }


    // The presence of apex-config.xml in a folder that is not configured marks it as needing the
    // v1 migration.
    Path apexConfigXml(Path home) {
        return home.resolve(APEX_CONFIG_XML);
    }
    
    // The value stored under cmdName must be a CommandProvider class; the factory creates a new
    // instance for each call.
    private CommandProvider command(Map<String, Object> cmds, String cmdName) {
        Class<CommandProvider> type = (Class<CommandProvider>)cmds.get(cmdName);
        CommandProvider provider = factory.newInstance(type);
        return provider;
    }

    // The checks run in this order: a missing folder needs config; a configured folder needs
    // migrateV2 if LegacyConfiguration says so, otherwise schema verification; an unconfigured
    // folder with apex-config.xml needs the v1 migration; anything else needs config.
    private ConfigState configState(Path location) throws Exception {
        boolean exists = Files.exists(location);
        if (exists) {
            boolean configured = configured(location);
            if (configured) {
                if (needsMigrateV2(location))
                    return ConfigState.NEEDS_MIGRATE_V2;
                // When configured, verify the database schema
                return ConfigState.VERIFY_SCHEMA;
            } else if (needsMigrateV1(location))
                return ConfigState.NEEDS_MIGRATE_V1;
            else
                return ConfigState.NEEDS_CONFIG;
        } else
            return ConfigState.NEEDS_CONFIG;
    }
    
    private boolean configured(Path home) {
        return LegacyConfiguration.isConfigured(home);
    }
    
    private boolean needsMigrateV1(Path home) {
        Path apexConfig = apexConfigXml(home);
        return Files.exists(apexConfig);
    }
    
    private boolean needsMigrateV2(Path home) throws Exception {
        return LegacyConfiguration.isMigrateV2(home);
    }



    // Checks for standalone/standalone.properties under the configuration folder.
    private boolean standalonePropertiesExist() throws IOException{
        Path path = conf.resolve(STANDALONE_PROPERTIES);
        if (Files.exists(path))
            return true;
        return false;
    }
    
    private boolean standaloneModeParameter(Map<String,Object> values, Properties props, String paramFileName) throws IOException{
        // The original value is kept so the file is rewritten only when the final answer differs
        // from it.
        String standaloneMode = (String) props.get("standalone.mode");
        boolean silentMode = isSilentMode(values);
        Console console = Console.instance();
        // Prompts when a console exists and either the install type is not simple, or it is simple
        // without --silent and standalone.mode is missing; for example, simple without --silent
        // and with standalone.mode=true in the file reads the value instead of prompting.
        boolean prompt = (!silentMode || promptMissingParam(values, props, "standalone.mode")) && console !=null;
        
        boolean isStandalone = false;
        if (prompt) {
            //console mode
            String choice = STANDALONE.prompt(console);
            // Answer "1" means standalone; any other answer, including "2", means not standalone.
            if ("1".equals(choice))
                isStandalone = true;
            else 
                isStandalone = false;
        } else {
            // If the install type is not simple and no prompt happened, the console must be null,
            // so the value cannot be asked for.
            if (!silentMode) {
                throw new InstallerException(CommandMessages.getString("ERR_NO_CONSOLE"));
            }
            String isStandaloneStr = props.getProperty("standalone.mode");
            if (NullOrEmpty.nullOrEmpty(isStandaloneStr)) {
                throw new InstallerException(CommandMessages.format("ERR_MISSING_PARAM", "standalone.mode"));
            } else if ("true".equals(isStandaloneStr) || "false".equals(isStandaloneStr)) {
                isStandalone = Boolean.valueOf(isStandaloneStr);
            } else {
                throw new InstallerException(CommandMessages.format("ERR_PARAM_INVALID_VALUE", "standalone.mode", isStandaloneStr));
            }
        }
        
        // Save if requested
        boolean saveParameters = values.get("saveParameters") != null && (boolean)values.get("saveParameters");
        if (!NullOrEmpty.nullOrEmpty(paramFileName) && saveParameters) {
            // Only update if value changed or doesn't exist
            if (NullOrEmpty.nullOrEmpty(standaloneMode) || Boolean.parseBoolean(standaloneMode) != isStandalone) {
                props.put("standalone.mode", Boolean.toString(isStandalone));
                writeProperties(props, paramFileName);
            }
        }
        
        return isStandalone;
    }

    // Returns the given file name unchanged, or the absolute default path under the war's parent
    // folder, which may not exist.
    private String getParamFile(Map<String, Object> values) throws IOException {
        String paramFile = (String)values.get("parameterFile");
        if (!NullOrEmpty.nullOrEmpty(paramFile)) {
            File pFile = Files.file(paramFile);
            if (!pFile.exists()) {
                throw new IOException(CommandMessages.getString("ERR_FILE_NOT_FOUND"));
            }
        } else {
            //.\params\ords_params.properties
            paramFile = Files.file(war.getParentFile(), "params/ords_params.properties").getAbsolutePath();
        }
        return paramFile;
    }

    private String getInstallType(String installType) {
        if (NullOrEmpty.nullOrEmpty(installType)) {
            return "simple";
        }
        return installType;
    }
    // A null or empty name, or a file that does not exist, gives empty properties rather than an
    // error.
    private Properties getProperties(String filename) throws IOException{
        Properties properties = new SortedProperties();
        if (!NullOrEmpty.nullOrEmpty(filename)) {
            File file = Files.file(filename);
            if (file.exists()) {
                try (InputStream in = Files.inputStream(file);) {
                    properties.load(in);
                }
            }
        }
        return properties;
    }
    
    // Overwrites the whole file with all properties and applies the parameter-file permission
    // while the stream is still open.
    private void writeProperties(Properties properties, String filename) throws IOException{
        if (!NullOrEmpty.nullOrEmpty(filename) && properties != null) {
            File file = Files.file(filename);
            try (OutputStream out = Files.outputStream(file);) {
                properties.store(out, null);
                InstallerFilePermission.parameterFilePermision(file.toPath());
            }
        }
    }

    // The result of delete is ignored, so a failed deletion is silent.
    private void cleanup(Properties props, String filename) throws IOException {
        if (!NullOrEmpty.nullOrEmpty(filename) && props != null && isSqlDevCreator(props)) {
            File sqldevFile = Files.file(filename);
            if (sqldevFile.exists()) {
                sqldevFile.delete();
            }
        }
    }

    // Reads the raw installtype from values, so a missing or "simple" type is treated as silent
    // and every other type, such as "advanced", is not.
    private boolean isSilentMode(Map<String,Object> values) {
        String installType = (String)values.get("installtype");
        if (NullOrEmpty.nullOrEmpty(installType) || "simple".equals(installType)) {
            return true;
        }
        return false;
    }
    // Returns true only when --silent is off, the install type is simple or missing, and the key
    // has no non-empty value.
    private boolean promptMissingParam(Map<String,Object> values, Properties props, String key) {
        boolean silentOption = values.get("silent") != null && (boolean)values.get("silent");
        if (!silentOption && isSilentMode(values)) {
            if (NullOrEmpty.nullOrEmpty(props.getProperty(key))) {
                return true;
            }
        }
        return false;
    }

    // Requires an exact, case-sensitive match of file.creator to "sqldev".
    private boolean isSqlDevCreator(Properties props) {
        String paramCreator = (String) props.get("file.creator");
        if ("sqldev".equals(paramCreator)) {
            return true;
        }
        return false;
    }

    private final Path conf;
    private final Factory factory;
    private final File war;
    private static final String APEX_CONFIG_XML = "apex-config.xml";
    private static final PromptLegacy STANDALONE = PromptLegacy.prompt("PROMPT_START_STANDALONE", "1", "1", "2");
    private static final String STANDALONE_PROPERTIES = "standalone/standalone.properties";
    private static final String ADVANCED = "advanced";
    
    
    private enum ConfigState {
        // We are configured
        CONFIGURED, 
        //Somethings missing 
        NEEDS_CONFIG,
        // We need migrating
        NEEDS_MIGRATE_V1,
        NEEDS_MIGRATE_V2,
        VERIFY_SCHEMA
    }
}
