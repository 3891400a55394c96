package oracle.dbtools.installer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SQL scripts one team runs for one kind of work, in the order they run. Each script is a
 * resource under {@code db/}, in the team's folder unless it names its own.
 */
public class Scripts {
    private final String folder;
    private final List<ScriptInfo> scripts;

    Scripts(String folder, List<ScriptInfo> scripts) {
        this.folder = folder;
        // The list is wrapped, not copied. Callers of getScripts cannot change it, but changes
        // made to the list passed in still show through.
        this.scripts = Collections.unmodifiableList(scripts);
    }

    /**
     * @return the folder of the team, relative to {@code db/} and ending in "/"
     */
    public String getFolder() {
        return folder;
    }

    /**
     * @return the scripts, in the order they run; empty when the team has none for this work
     */
    public List<ScriptInfo> getScripts() {
        return scripts;
    }

    /**
     * One script: its file, the values of its positional arguments ({@code &1}, {@code &2}, ...)
     * and the message shown once it has run.
     */
    public static class ScriptInfo {
        private final String name;
        private final String filePath;
        private final String nlsDescription;
        private final List<String> args;

        ScriptInfo(String name, String filePath, String nlsDescription, List<String> args) {
            this.name = name;
            this.filePath = filePath;
            this.nlsDescription = nlsDescription;
            // The arguments are copied, so the caller's list and this one can change
            // independently.
            this.args = new ArrayList<String>(args);
        }

        /**
         * @return the file name of the script
         */
        public String getName() {
            return name;
        }

        /**
         * @return the folder of the script relative to {@code db/}, ending in "/", or null when it
         *         is in the team's folder
         */
        public String getFilePath() {
            return filePath;
        }

        /**
         * @return the key in {@link InstallerMessages} of the message shown once the script has
         *         run, or null
         */
        public String getNLSDescription() {
            return nlsDescription;
        }

        /**
         * @return the values of the script's arguments, first argument first; the list can be
         *         changed
         */
        public List<String> getArgs() {
            // The copy itself is returned, so a change made here changes what this script is run
            // with.
            return args;
        }
    }
}
