/*
 * Carries console, logging, command-line options, install type, configuration and install
 * parameters for APEX static-resource handling. Instances are made through Builder: builder
 * rejects a null console, and build replaces missing command-line options with an empty map. The
 * install type, configuration and install parameters stay null unless the matching builder method
 * is called.
 */
package oracle.dbtools.installer.cli.install;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

public class ApexStaticResources {

    public ApexStaticResources(CommandConsole console, Log log, Map<String, String> cmdOptions, InstallType installType, Configuration conf, Map<String, String> installParams) {
        this.console = console;
        this.log = log;
        this.cmdOptions = cmdOptions;
        this.installType = installType;
        this.conf = conf;
        this.installParams = installParams;
    }


    public Path apexImagePath() {
        return null;
    }

    /**
     * Fails early with a localized IOException when no console is given, so every built instance
     * holds a non-null console.
     */
    public static Builder builder(CommandConsole console, Log log) throws IOException {
        if (console == null) {
            throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
        }
        return new Builder(console, log);
    }

    public static class Builder {

        Builder(CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }


        /**
         * Only cmdOptions gets a default. The other optional fields are passed through as set,
         * which may be null.
         */
        public ApexStaticResources build() {
            if (cmdOptions == null) {
                cmdOptions = Maps.empty();
            }
            return new ApexStaticResources(console, log, cmdOptions, installType, conf, installParams);
        }
        
        /**
         * Setters return this so that calls can be chained before build.
         */
        public Builder cmdOptions(Map<String, String> cmdOptions) {
            this.cmdOptions = cmdOptions;
            return this;
        }
        
        public Builder installType(InstallType installType) {
            this.installType = installType;
            return this;
        }
        
        public Builder configuration(Configuration conf) {
            this.conf = conf;
            return this;
        }
        
        public Builder installParams( Map<String, String>  installParams) {
            this.installParams = installParams;
            return this;
        }

        
        private final CommandConsole console;
        private final Log log;
        private Map<String, String> cmdOptions;
        private InstallType installType;
        private Configuration conf;
        private Map<String, String> installParams;
    }
 
    private final CommandConsole console;
    private final Log log;
    private final Map<String, String> cmdOptions;
    private final InstallType installType;
    private final Configuration conf;
    private final Map<String, String> installParams;


    private static final String APEX_IMAGE_VERSION = "/apex/images/apex_version.txt";

}
