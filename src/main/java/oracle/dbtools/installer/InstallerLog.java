package oracle.dbtools.installer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.cli.install.GenerateScript;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Logging class for installer.
 * 
 *
 */
public class InstallerLog
{

    /**
     * This is null when no usable log folder was found. Callers then write to the console instead.
     */
    private final File logFile;
  
    private final  Log log;
    private final String logFolder;

    private static final String HEADER_DASHES = "------------------------------------------------------------";
    private static final String NEW_LINE = "\n";
    private static final String UTF_8 = "UTF-8";

    public InstallerLog(Log log, String logFolder, String processType) throws Exception
    {
        
        this.log = log;
        this.logFolder= checkLogFolder(logFolder);
    
        // createLogFile only builds the path. The file itself is created when outputToFile opens
        // it.
        this.logFile = this.logFolder != null ?  createLogFile(processType) : null;

        // These levels are set on the JVM-wide java.util.logging loggers, so they last beyond this
        // instance.
        setLogLevel();        
    }

    /**
     * Log a header for the database log file
     * @param bos writer.
     * @param processType
     * @param schemaVersion (For upgrade).
     * @param dbProduct
     * @param dbVersion
     * @throws IOException
     */
    public void logHeader(BufferedOutputStream bos, String processType, String schemaVersion, String dbProduct, String dbVersion) throws IOException
    {
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss");
        // The header time uses the system default time zone.
        LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
        String dateStr = InstallerMessages.format("LOG_HDR1_DATE", dtf.format(localDateTime));
        String prodRel = InstallerMessages.format("LOG_HDR1_REL", "Oracle REST Data Services", Version.INSTANCE.getVersion());
        // processType must not be null, because switching on a null String throws
        // NullPointerException. Types the switch does not list, such as "adb", give an empty
        // header line.
        String process = getProcessTypeHdr(processType, schemaVersion);
        String dbProd = InstallerMessages.format("LOG_HDR1_DBPROD", dbProduct);
        String dbVer = InstallerMessages.format("LOG_HDR1_VER", dbVersion);

        StringBuilder sb = new StringBuilder(100);
        sb.append(HEADER_DASHES).append(NEW_LINE).append(dateStr).append(NEW_LINE).append(prodRel).append(NEW_LINE).append(process).append(NEW_LINE).append(dbProd)
                .append(NEW_LINE).append(dbVer).append(NEW_LINE);

        String hdr = sb.toString();
        // All header and message text is encoded as UTF-8. checkLogForWarnings reads the file back
        // with the same charset.
        bos.write(hdr.getBytes(UTF_8));
    }

    /**
     * Log a header for a sub-database in a container database.
     * @param bos
     * @param conName
     * @param dbVersion
     * @param teamFolder
     * @throws IOException
     */
    public void logSubHeader(BufferedOutputStream bos, String conName, String dbVersion, String teamFolder) throws IOException
    {
        // A null dbVersion or an 11.x version uses the database-name label. Any later version uses
        // the container-name label.
        String dbName = ((dbVersion == null || dbVersion.startsWith("11.")) ? InstallerMessages.format("LOG_SUB_HDR1_DB_NAME", conName)
                : InstallerMessages.format("LOG_SUB_HDR1_CON_NAME", conName));
        String execScripts = InstallerMessages.format("LOG_SUB_HDR1_EXECUTE_SCRIPTS", teamFolder);
        StringBuilder sb = new StringBuilder(100);
        sb.append(HEADER_DASHES).append(NEW_LINE).append(dbName).append(NEW_LINE).append(execScripts).append(NEW_LINE).append(HEADER_DASHES).append(NEW_LINE)
                .append(NEW_LINE);
        String hdr = sb.toString();
        bos.write(hdr.getBytes(UTF_8));
    }

    /**
     * Log a header with the database or container name.
     * @param bos
     * @param conName
     * @param dbVersion
     * @throws IOException
     */
    public void logDbNameHeader(BufferedOutputStream bos, String conName, String dbVersion) throws IOException
    {
        String dbName = ((dbVersion == null || dbVersion.startsWith("11.")) ? InstallerMessages.format("LOG_SUB_HDR1_DB_NAME", conName)
                : InstallerMessages.format("LOG_SUB_HDR1_CON_NAME", conName));

        StringBuilder sb = new StringBuilder(100);
        sb.append(HEADER_DASHES).append(NEW_LINE).append(dbName).append(NEW_LINE).append(HEADER_DASHES).append(NEW_LINE).append(NEW_LINE);
        String hdr = sb.toString();
        bos.write(hdr.getBytes(UTF_8));
    }

    /**
     * Log a message to the database log file.
     * @param bos writer
     * @param msg to log
     * @throws IOException
     */
    public void writeLog(BufferedOutputStream bos, String msg) throws IOException
    {
          String logMsg = InstallerMessages.format("LOG_INFO_MSG", msg) + NEW_LINE;
          bos.write(logMsg.getBytes(UTF_8));
    }

    /**
     * Get the main Log.
     * @return the main Log.
     */
    public Log log()
    {
        return log;
    }

    /**
     * Log the message to the main Log.
     * @param msg the message to log.
     */
    public void log(String msg)
    {
        log.info(msg);
    }

    /**
     * Get a stream for the console
     * @return console writer
     */
    public BufferedOutputStream outputToConsole()
    {
        // Closing the returned stream also closes System.out, which the PrintStream wraps.
        return new BufferedOutputStream(new PrintStream(System.out));

    }

    /**
     * Get a stream for the log file
     * @param logFile to stream to. 
     * 
     * @return file writer
     */
    public BufferedOutputStream outputToFile(File logFile) throws Exception
    {
        if (logFile != null) {
            // FileOutputStream creates the file, or truncates it if it already exists.
            return new BufferedOutputStream(new FileOutputStream(logFile));
        }
        // This is reached only for a null file, so callers must check getLogFile() first.
        throw new IllegalArgumentException("Error, the log file is null.");
    }
    /**
     * Get the log file object
     * @return log file object or null.
     */
    public File getLogFile()
    {
        return logFile;
    }
    public String getLogFolder() {
		return logFolder;
	}
    
    /**
     * Write warning message on the console
     * @throws IOException
     */
    public void checkLogForWarnings() throws IOException {
        // Without a log file there is nothing to scan. Only a fine-level message is written.
        if (logFile == null) {
            log.fine("Cannot obtain the log file");
            return;
        }

        Path path = logFile.toPath();
        if (Files.exists(path)) {
            // Construct a pattern to find warning messages from the install log
            Pattern pattern = Pattern.compile("WARNING", Pattern.CASE_INSENSITIVE);
            // The file is read as UTF-8, matching how the header and messages were written.
            try (InputStream in = new BufferedInputStream(Files.inputStream(path)); BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {

                // find all lines that have warning messages
                int total = 0;
                StringBuilder sb = new StringBuilder(15);
                for (String line = reader.readLine(); null != line; line = reader.readLine()) {
                    // The match is case-insensitive and anywhere in the line. Lines containing
                    // "warnings" or "Warning:" are therefore counted too.
                    if (pattern.matcher(line).find()) {
                        sb.append(line).append(NEW_LINE);
                        total++;
                    }
                }

                // The summary is logged only when at least one line matched. It includes the
                // count, the file path and every matching line.
                if (total > 0) {
                    String warningMsg = InstallCommandLineMessages.format("NOTIFY_WARNINGS", String.valueOf(total), path.toAbsolutePath().toString(), sb.toString());
                    log.info(warningMsg);

                }
            } catch (Exception e) {
                // Read failures are printed to standard error and not rethrown, so the warning
                // scan never fails the caller.
                e.printStackTrace();
            }
        } else {
            // This is reached when a log path was chosen but nothing was ever written to it.
            log(InstallCommandLineMessages.format("ERR_LOG_NOT_EXIST", path.toAbsolutePath()));
        }

    }
    /**
     * Add the install generated commands to the log file.
     * 
     * @param bos
     * @param params
     */
    public void addInstallCommands(BufferedOutputStream bos, Map<String,String> params) throws IOException, Exception {

        // Generate the commands for the log file
        GenerateScript.builder(null, log).build().generateCommandsForLog(bos, params);
    }

    /**
     * Create a new log file
     * @return a new log file
     * @throws Exception
     */
    private File createLogFile(String processType) throws Exception 
    {
        String pt = getProcessTypeName(processType);
        // Get the date and time for the log name
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss_SSSSS");
        LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());

        // For processType "cdb.validate" this gives "ords_cdb_repair_" plus the date, the time and
        // five fraction-of-second digits, then ".log". The fraction digits keep runs within the
        // same second apart.
        String logFileName = "ords_" + pt + "_" + dtf.format(localDateTime) + ".log";
        // This is non-null here because the constructor calls createLogFile only when a folder was
        // resolved.
        Path logFldrPath = Paths.get(getLogFolder());
        Path logPath = logFldrPath.resolve(logFileName);
        File logFile = logPath.toFile();

        return logFile;
    }

    /**
     * Set the Log level for the runner and jdbc logger.
     */
    private void setLogLevel() 
    {
        
        // The script runner is limited to SEVERE and DBUtil to WARNING, which keeps their output
        // out of the install log and console.
        Logger.getLogger("oracle.dbtools.raptor.newscriptrunner").setLevel(Level.SEVERE);
        Logger.getLogger("oracle.dbtools.db.DBUtil").setLevel(java.util.logging.Level.WARNING);
 
    }

    /**
     * Check the logFolder parameter to see if it has been supplied and that the folder is valid.
     * If no log folder has been supplied then use the default location.
     * 
     * @param folder
     * @return The log folder.
     * @throws Exception
     */
    private String checkLogFolder(String folder) throws Exception {
        
        String logFolder = folder;
        // Only null selects the default logs folder. An empty string goes through
        // validateCreateFolder like any other path.
        if (logFolder == null) {
            logFolder = currentWorkingDirectory();

            if (logFolder != null) {
                return logFolder;
            } 
        }
        else {
            if (InstallUtils.validateCreateFolder(null, log, logFolder)) {

                return logFolder;
            }
        }

        // A null result means no log file, and output goes to the console.
        return null;
    }

    /**
     * Get the default log directory, the logs folder resolved by the system state
     * from the current working directory.
     * 
     * @return log directory
     */
    private String currentWorkingDirectory() {


        // Get the current working directory
        String cwd = SystemState.getInstance().getPath(".", "/logs").toUri().normalize().getPath().toString();
        if(cwd != null) {
            boolean validFolder = false;
            try {
             // Validate the log folder
                validFolder = InstallUtils.validateCreateFolder(null, log, cwd);
                if(validFolder) {
                    log.info(InstallCommandLineMessages.format("INFO_DEFAULT_CWD_LOG_FLDR", cwd));
                    return cwd;
                }
            } catch (Exception e) {
                log.fine(InstallCommandLineMessages.format("ERR_VALIDATE_LOG_FLDR2", cwd, e.getLocalizedMessage()));
            }
                
            if (!validFolder) {
                log.info(InstallCommandLineMessages.format("ERR_CWD_LOG_FLDR", cwd));
            }    
        }
        
        return null;
    }

    /**
     * Check if the folder exists and if not then attempts to create the folder,
     * otherwise throws an exception. 
     * 
     * @param fldr
     * @return true if the folder is valid 
     * @throws IOException. if the folder path exists but the folder is invalid.  
     */
    private boolean validateFolder(String fldr) throws IOException {

        if (NullOrEmpty.nullOrEmpty(fldr)) {
            return false;
        }

        Path folder = Paths.get(fldr);
        boolean isDirectory = Files.isDirectory(folder);
        boolean canWrite = java.nio.file.Files.isWritable(folder);

        if (Files.exists(folder)) {
            if (isDirectory && canWrite) {
                return true;
            } else if (!isDirectory) {
                throw new IOException(InstallCommandLineMessages.format("ERR_FOLDER_INVALID", folder.toAbsolutePath()));
            } else if (!canWrite) {
                throw new IOException(InstallCommandLineMessages.format("ERR_FOLDER_NOT_WRITABLE", folder.toAbsolutePath()));
            }

            return false;
        } else {
            // Create the folder
            Files.mkdirs(folder);
            return true;
        }

    }

     /**
     * Get the process type of the install for the log name
     * @param processType
     * @return
     */
    private String getProcessTypeName(String processType) {

        if (NullOrEmpty.nullOrEmpty(processType)) {
            return "unknown";
        }

        // "validate" becomes "repair" in file names. For example, "cdb.validate" gives
        // "cdb_repair" and "configure.gateway" gives "configure_gateway".
        String ptName = (("validate".equals(processType) || "cdb.validate".equals(processType))
                ? processType.replace("validate", "repair").replace(".", "_").toLowerCase()
                : processType.replace(".", "_").toLowerCase());

        return ptName;
    }

    /**
     * @param processType
     * @param schemaVersion
     * @return
     */
    private String getProcessTypeHdr(String processType, String schemaVersion) {

        // There is no header text for "adb" or "cdb.migrate", so they fall through to the empty
        // string.
        switch (processType) {
        case ("install"):
            return InstallerMessages.format("LOG_HDR1_TYPE_INSTALL", "ords".toUpperCase());
        case ("upgrade"):
            return InstallerMessages.format("LOG_HDR1_TYPE_UPGRADE", "ords".toUpperCase(), schemaVersion, Version.INSTANCE.getVersion());
        case ("validate"):
            return InstallerMessages.format("LOG_HDR1_TYPE_REPAIR", "ords".toUpperCase());
        case ("uninstall"):
            return InstallerMessages.format("LOG_HDR1_TYPE_UNINSTALL", "ords".toUpperCase());
        case ("cdb.install"):
            return InstallerMessages.format("LOG_HDR1_TYPE_CDB_INSTALL", "ords".toUpperCase());
        case ("cdb.upgrade"):
            return InstallerMessages.format("LOG_HDR1_TYPE_CDB_UPGRADE", "ords".toUpperCase(), Version.INSTANCE.getVersion());
        case ("cdb.validate"):
            return InstallerMessages.format("LOG_HDR1_TYPE_CDB_REPAIR", "ords".toUpperCase());
        case ("cdb.uninstall"):
            return InstallerMessages.format("LOG_HDR1_TYPE_CDB_UNINSTALL", "ords".toUpperCase());
        case ("configure.gateway"):
            return InstallerMessages.format("LOG_HDR1_TYPE_CONFIGURE", "ords".toUpperCase());
        case ("remove.gateway"):
            return InstallerMessages.format("LOG_HDR1_TYPE_REMOVE_CONFIGURE", "ords".toUpperCase());
        }

        return "";
    }

    /**
     * The Builder class for constructing an InstallerLog.
     *
     */
    public static class Builder
    {
        private final Log log;
        private String logFolder;
        private String processType;
        
        /**
         * Create a Builder object with the log object.
         * 
         */
        Builder(Log log)
        {
            this.log = log;
           
        }

        /**
         * Initialize the Builder.
         * @return The InstallerLog based on the configured builder
         * @throws Exception
         */
        public InstallerLog build() throws Exception
        {
            // A null logFolder selects the default logs folder. A null processType names the file
            // "unknown" but makes logHeader throw.
            return new InstallerLog(log, logFolder, processType);
        }

        public Builder logFolder(String logFolder)
        {
            this.logFolder = logFolder;
            return this;
        }
        
        public Builder processType(String processType)
        {
            this.processType = processType;
            return this;
        }

        
    }

    /**
     * Get a new builder for the InstallerLog.
     * @param log
     * @return
     * @throws IOException
     */
    public static Builder builder(Log log) throws IOException
    {
        return new Builder(log);

    }
}
