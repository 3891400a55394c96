package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Works out the options of "extract scripts" from the command line alone: the folder the scripts
 * go to is --script-folder, else the current folder.
 */
public class ExtractNonInteractive extends BaseCLI {
    private final Log log;
    private final Map<String, String> cmdOptions;

    private ExtractNonInteractive(Log log, Map<String, String> cmdOptions) {
        this.log = log;
        this.cmdOptions = cmdOptions;
    }

    /**
     * @return the folder the scripts go to, under "script-folder"; it is created when missing
     * @throws IOException if the folder can't be created or written
     */
    public Map<String, String> extractCmdOptions() throws IOException {
        log.info(InstallCommandLineMessages.format("NONINTERACTIVE_EXTRACT_TITLE", Version.INSTANCE.getProductName()));
        String scriptFolder = cmdOptions.get(ExtractOptions.SCRIPT_FOLDER_OPTION);
        if (NullOrEmpty.nullOrEmpty(scriptFolder)) {
            // When --script-folder is absent or empty, the current working folder is used as an
            // absolute path, so the logged default and the returned value name the same folder.
            scriptFolder = Paths.get("").toAbsolutePath().toString();
            log.info(InstallCommandLineMessages.format("INFO_DEFAULT_SCRIPT_FOLDER", scriptFolder));
        }
        // Only the script-folder entry of the result is kept, so callers get a one-key map
        // whatever else getFolder puts in its map.
        Map<String, String> folderMap = getFolder(log, scriptFolder, ExtractOptions.SCRIPT_FOLDER_OPTION, true);
        return Immutables.<String, String>maps().builder().add(ExtractOptions.SCRIPT_FOLDER_OPTION,
                folderMap.get(ExtractOptions.SCRIPT_FOLDER_OPTION)).build();
    }

    public static Builder builder(Log log) {
        return new Builder(log);
    }

    public static class Builder {
        private final Log log;
        /**
         * Without a call to cmdOptions, no option is set and the current folder is used.
         */
        private Map<String, String> cmdOptions = Maps.empty();

        Builder(Log log) {
            this.log = log;
        }

        public Builder cmdOptions(Map<String, String> cmdOptions) {
            this.cmdOptions = cmdOptions;
            return this;
        }

        public ExtractNonInteractive build() {
            return new ExtractNonInteractive(log, cmdOptions);
        }
    }
}
