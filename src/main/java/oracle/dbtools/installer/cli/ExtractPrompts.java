/*
 * Prompts on the console for the folder the extracted scripts go to and returns it under
 * "script-folder". The builder rejects a null console before any prompt object exists, and the
 * optional defaultValues map, usually the command line options, supplies the folder offered at the
 * prompt. When no folder is offered, the current working folder is used. promptFolder from BaseCLI
 * does the asking with that default.
 */
package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Asks for the options of "extract scripts": the folder the scripts go to, offering
 * --script-folder, else the current folder.
 */
public class ExtractPrompts extends BaseCLI {
    private final CommandConsole console;
    private final Log log;
    private final Map<String, String> defaultValues;

    private ExtractPrompts(CommandConsole console, Log log, Map<String, String> defaultValues) {
        this.console = console;
        this.log = log;
        this.defaultValues = defaultValues;
    }

    /**
     * @return the folder the scripts go to, under "script-folder"; it is created when missing
     * @throws IOException if no valid folder is given
     */
    public Map<String, String> extractPrompts() throws IOException {
        console.println(InstallCommandLineMessages.from("PROMPT_EXTRACT_TITLE", Version.INSTANCE.getProductName()));
        // An empty value counts as absent, just like a missing key, so "--script-folder" with no
        // text still falls back to the working folder.
        String defaultFolder = defaultValues.get(ExtractOptions.SCRIPT_FOLDER_OPTION);
        if (NullOrEmpty.nullOrEmpty(defaultFolder)) {
            // Paths.get("") resolves against the JVM's working directory, so starting the command
            // in /home/u offers /home/u.
            defaultFolder = Paths.get("").toAbsolutePath().toString();
        }
        Prompt folderPrompt = Prompt.builder()
                .instruction(InstallCommandLineMessages.from("PROMPT_SCRIPT_FOLDER"))
                .build();
        Map<String, String> folderMap = promptFolder(console, log, folderPrompt, defaultFolder,
                ExtractOptions.SCRIPT_FOLDER_OPTION, true);
        // Only the entry under the option name is copied into the result, so any other keys
        // promptFolder returns are dropped.
        return Immutables.<String, String>maps().builder().add(ExtractOptions.SCRIPT_FOLDER_OPTION,
                folderMap.get(ExtractOptions.SCRIPT_FOLDER_OPTION)).build();
    }

    /**
     * A null console fails here with an IOException.
     */
    public static Builder builder(CommandConsole console, Log log) throws IOException {
        // The check runs before a Builder exists, so an ExtractPrompts is never built without a
        // console to prompt on.
        if (console == null) {
            throw new InstallerException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
        }
        return new Builder(console, log);
    }

    public static class Builder {
        private final CommandConsole console;
        private final Log log;
        /**
         * Starts empty, so build() without defaultValues(...) still works and offers the current
         * folder.
         */
        private Map<String, String> defaultValues = Maps.empty();

        Builder(CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }

        public Builder defaultValues(Map<String, String> defaultValues) {
            this.defaultValues = defaultValues;
            return this;
        }

        public ExtractPrompts build() {
            return new ExtractPrompts(console, log, defaultValues);
        }
    }
}
