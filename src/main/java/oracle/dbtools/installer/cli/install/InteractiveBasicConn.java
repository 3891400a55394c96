/*
 * Prompts on the console for a basic host, port and service connection, and returns it as an
 * immutable map marked "db.connectionType" = "basic". Host and port defaults come from
 * command-line options, then the saved Configuration. The service name may also come from
 * environment variables. A port is asked again until it parses into range, and a "db-sid" option
 * replaces the service-name prompt entirely. Instances come from Builder, which refuses a null
 * console.
 */
package oracle.dbtools.installer.cli.install;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

public class InteractiveBasicConn extends BaseInteractive {

    private final Map<String, String> cmdOptions;
    private final Configuration conf;
    private final CommandConsole console;
    private final Log log;

    public InteractiveBasicConn(CommandConsole console, Log log, Map<String, String> cmdOptions, Configuration conf) {
        this.console = console;
        this.log = log;
        this.cmdOptions = cmdOptions;
        this.conf = conf;
    }

    /**
     * Gathers host, port and either a SID or a service name in that order.
     */
    public Map<String, String> promptBasicConn() throws Exception {

        // Each default tries the command-line option first, then the matching configuration
        // setting.
        String defaultHost = getConnectionDefaultValue(cmdOptions, conf, "db-hostname", "db.hostname");
        String defaultPort = getConnectionDefaultValue(cmdOptions, conf, "db-port", "db.port");

        ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder()
            .add("db.connectionType", "basic");

        String host = DB_HOST_NAME_PROMPT.prompt(console, defaultHost);
        connInfoMap.add("db.hostname", host);

        String port = promptPortNumber(DB_PORT_PROMPT, defaultPort);
        connInfoMap.add("db.port", port);

        // A SID given on the command line is stored as-is without a prompt, and no service name is
        // then asked for or stored.
        String sid = cmdOptions.get("db-sid");
        if (!NullOrEmpty.nullOrEmpty(sid)) {
            connInfoMap.add("db.sid", sid);
        } else {
            String defaultServiceName = getServiceNameDefaultValue("db-servicename", "db.servicename");
            String serviceName = DB_SERVICE_NAME_PROMPT.prompt(console, defaultServiceName);
            connInfoMap.add("db.servicename", serviceName);
        }
        return connInfoMap.build();
    }

    /**
     * Resolves the service-name default in order: option, saved setting, ORACLE_PDB, then
     * ORACLE_SID. For example, with no option or setting, ORACLE_PDB unset and ORACLE_SID set to
     * "db1", the default is "db1". If none of them is set, it returns null.
     */
    private String getServiceNameDefaultValue(String optionKey, String settingKey) {
        String defaultValue = null;
        if (cmdOptions.containsKey(optionKey)) {
            defaultValue = cmdOptions.get(optionKey);
        }
        if (conf != null && NullOrEmpty.nullOrEmpty(defaultValue)) {
            defaultValue = conf.get(settingKey);
        }
        if (NullOrEmpty.nullOrEmpty(defaultValue)) {
            String oraclePDB = System.getenv("ORACLE_PDB");
            if (!NullOrEmpty.nullOrEmpty(oraclePDB)) {
                defaultValue = oraclePDB;
            } else {
                String oracleSID = System.getenv("ORACLE_SID");
                if (!NullOrEmpty.nullOrEmpty(oracleSID)) {
                    defaultValue = oracleSID;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Repeats the prompt until the answer is a whole number from 1 to 65535 and returns the text
     * as typed. For example, "0" and "70000" get the port error, and "abc" also logs a warning;
     * there is no retry limit.
     */
    private String promptPortNumber(Prompt portPrompt, String defaultValue) throws IOException {

        String portValue = null;
        boolean valid = false;

        while (!valid) {
            portValue = portPrompt.prompt(console, defaultValue);
            try {
                int portNumber = Integer.parseInt(portValue);
                if (portNumber <= 0 || portNumber > MAX_PORT_NUMBER) {
                    console.println(InstallCommandLineMessages.from("ERR_PORT_NUMBER"));
                } else {
                    valid = true;
                }
            } catch (NumberFormatException e) {
                log.warning(e.getLocalizedMessage());
                console.println(InstallCommandLineMessages.from("ERR_PORT_NUMBER"));
            }
        }
        return portValue;
    }

    /**
     * Factory method to create a Builder for the InteractiveBasicConn. The CommandConsole we will
     * be prompting on, and Log we will write messages to, are mandatory.
     *
     * @param console
     * @param log
     * @return Builder to construct InteractiveBasicConn
     * @throws IOException
     */
    public static Builder builder(CommandConsole console, Log log) throws IOException {
        // Only the console is checked; log is passed through unchecked.
        if (console == null) {
            throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
        }
        return new Builder(console, log);
    }

    private static final Prompt DB_HOST_NAME_PROMPT = Prompt.builder()
        .instruction(InstallCommandLineMessages.from("PROMPT_DB_HOSTNAME"))
        .defaultValue("localhost")
        .build();

    private static final Prompt DB_PORT_PROMPT = Prompt.builder()
        .instruction(InstallCommandLineMessages.from("PROMPT_DB_PORT"))
        .defaultValue("1521")
        .build();

    private static final Prompt DB_SERVICE_NAME_PROMPT = Prompt.builder()
        .instruction(InstallCommandLineMessages.from("PROMPT_DB_SERVICENAME"))
        .defaultValue("orcl")
        .build();

    /**
     * Highest valid TCP port, the upper bound promptPortNumber accepts.
     */
    private static final int MAX_PORT_NUMBER = 65535;

    public static class Builder {

        private Map<String, String> cmdOptions;
        private Configuration conf;

        private final CommandConsole console;
        private final Log log;

        Builder(CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }

        public InteractiveBasicConn build() {
            // An empty map stands in for missing options, so option lookups in the prompts always
            // have a map to read.
            if (cmdOptions == null) {
                cmdOptions = Maps.empty();
            }
            return new InteractiveBasicConn(console, log, cmdOptions, conf);
        }

        public Builder cmdOptions(Map<String, String> cmdOptions) {
            this.cmdOptions = cmdOptions;
            return this;
        }

        public Builder configuration(Configuration conf) {
            this.conf = conf;
            return this;
        }
    }

}
