package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.environment.OracleBase;
import oracle.dbtools.common.environment.OracleHome;
import oracle.dbtools.common.util.Identifiers;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Submits DBCA jobs that create or delete a database in an Oracle Home.
 */
@Provides
public class JobRequestHandlerImpl implements JobRequestHandler {

    private static final String BIN_DIR = "bin";
    private static final String CREATE_DB_MESSAGE = "Run DBCA to create database";
    private static final String DBCA_CMD = "dbca";
    private static final String DBCA_LOCK_FILE = "dbca.lck";
    private static final String DBCA_SHELL_SCRIPT = "runDBCA.sh";
    private static final String DELETE_DB_MESSAGE = "Running DBCA to Delete database";
    /**
     * The owner gets read, write and execute, the group gets read only, and others get nothing.
     * The generated script needs the execute bit because it is started directly.
     */
    private static final String EXECUTABLE_FILE_PERMISSIONS = "rwxr-----";
    
    /**
     * Only the first 10 entries returned by JobUtils.jobDirectories survive a purge.
     */
    private static final int MAX_JOB_DIRECTORIES = 10;
    private static final String REMOVE_CMD = "rm";
    private static final String SHEBANG = "#!/bin/sh";
    
    private final ObjectMapper jsonMapper;
    private final Log log;
    private final OracleBase oracleBase;

    private final JobRequestValidator validator;

    /**
     * Construct a new JobRequestHandlerImpl.
     *
     * @param log
     *            a logger
     * @param oracleBase
     *            the environment's ORACLE_BASE directory
     * @param validator
     *            validates a job request
     * @param jsonMapper
     *            a preconfigured object mapper
     */
    @Inject
    protected JobRequestHandlerImpl(Log log, OracleBase oracleBase, JobRequestValidator validator, ObjectMapper jsonMapper) {
        this.log = log;
        this.oracleBase = oracleBase;
        this.jsonMapper = jsonMapper;
        this.validator = validator;
    }

    @Override
    public String submitCreateDatabaseJob(OracleHome oracleHome, JobRequest jobRequest) {

        // The lock check, job id and job path come before validation. A request that fails
        // validation has still been given a job path.
        Path jobPath = jobSetup(oracleHome, jobRequest);
        submitCreateDatabaseJob(oracleHome, jobPath, jobRequest);

        return jobRequest.getJobId();
    }

    @Override
    public String submitDeleteDatabaseJob(OracleHome oracleHome, JobRequest jobRequest) {
        Path jobPath = jobSetup(oracleHome, jobRequest);
        submitDeleteDatabaseJob(oracleHome, jobPath, jobRequest);

        return jobRequest.getJobId();
    }

    /**
     * Invoked by
     * {@link #submitCreateDatabaseJob(OracleHome, JobRequest)}
     * and {@link #submitDeleteDatabaseJob(OracleHome, JobRequest)} to ensure
     * that DBCA is not already running. Checks to see if the dbca.lck file
     * exists. If it does exist, then DBCA is currently running and
     * {@link ServiceUnavailableException} is thrown. If the dbca.lck file does
     * not exists, then DBCA is not running.
     *
     * @param oracleHome
     *            the identified Oracle Home
     */
    protected void checkDBCARunning(OracleHome oracleHome) {

        // The generated script creates this lock file and removes it when it finishes.
        // submitCommand places it at jobPath.getParent(), which must be this same directory for
        // the check to see it.
        Path dbcaLockFile = JobUtils.jobDirectoryPath(this.oracleBase, oracleHome).resolve(DBCA_LOCK_FILE);
        if (Files.exists(dbcaLockFile)) {
            throw new ServiceUnavailableException(Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "DBCAlreadyRunning", "Invalid request parameters",
                            new Object[0])));
        }
    }

    /**
     * Invoked by {@link #submitCommand(Path, JobRequest)} to create a
     * {@link ProcessBuilder} for starting DBCA.
     *
     * @param dbcaCommandLine
     *            the DBCA command
     * @param jobPath
     *            the path to the generated job
     * @return a {@link ProcessBuilder} used to start DBCA
     */
    protected ProcessBuilder processBuilder(List<String> dbcaCommandLine, Path jobPath) {
        Set<PosixFilePermission> ownerExecutable = PosixFilePermissions.fromString(EXECUTABLE_FILE_PERMISSIONS);
        try {
            // The script path is absolute, so resolve returns it unchanged. A failure here is only
            // logged, and the later start then fails and is recorded as FAILURE.
            Files.setPosixFilePermissions(jobPath.resolve(dbcaCommandLine.get(0)), ownerExecutable);
        } catch (IOException e) {
            log.fine(e);
        }

        ProcessBuilder dbcaProcessBuilder = new ProcessBuilder(dbcaCommandLine);
        dbcaProcessBuilder.redirectErrorStream(true);
        // stdout and stderr go to dbca.out in the job directory. It is created as rw-r----- first,
        // so the redirect reuses a file that already has those permissions.
        Path dbcaOutput = jobPath.resolve("dbca.out");

        try {
             Set<PosixFilePermission> defaultFilePermissions = PosixFilePermissions.fromString("rw-r-----");
             // createFile fails if dbca.out already exists. That failure is logged, and the
             // redirect still writes to the existing file.
             Files.createFile(dbcaOutput, PosixFilePermissions.asFileAttribute(defaultFilePermissions));
        } catch (IOException dbcaOutputException) {
             log.severe(dbcaOutputException);
        }
        dbcaProcessBuilder.redirectOutput(dbcaOutput.toFile());
        dbcaProcessBuilder.redirectErrorStream(true);

        return dbcaProcessBuilder;
    }

    /**
     * Service passwords passed in from the REST API into DBCA
     *
     * @param jobRequest
     *            passwords and other parameters DBCA will prompt for
     * @param process
     *            DBCA process waiting for user and password information
     * @throws IOException
     *             Occurs when there is a problem writing password information
     *             to DBCA
     */
    protected void submitPasswordArguments(JobRequest jobRequest, Process process) throws IOException {

        // Each password is written on its own line and flushed so that a waiting DBCA prompt
        // receives it. Closing the writer closes the process's stdin. The values themselves are
        // never logged.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()))) {
            for (String passParam : jobRequest.passwordArguments()) {
                log.fine("JobRequestHandlerImpl submitPasswordArguments dbca password argument ********");
                writer.write(passParam);
                writer.newLine();
                writer.flush();
           }
        }
    }
    
    /**
     * The script runs in this order: touch the lock, run dbca with quoted arguments, touch
     * dbca.fin, then remove the lock. Plain sh continues after a failing dbca, so dbca.fin and
     * lock removal happen whatever DBCA's exit status is.
     */
    private List<String> createShellScript (Path jobPath, JobRequest jobRequest, Path dbcaLockFile, Path oracleHomeDbca) {
        
        Path shellScriptPath = jobPath.resolve(DBCA_SHELL_SCRIPT);
        try (BufferedWriter bw = Files.newBufferedWriter(shellScriptPath);
                PrintWriter scriptWriter = new PrintWriter(bw);) {
            scriptWriter.println(SHEBANG);
            scriptWriter.println(TOUCH + " " + dbcaLockFile.toString());
            scriptWriter.print(oracleHomeDbca.toString());
            for (String arg : jobRequest.dbcaCommandLineArguments()) {
                scriptWriter.print(" ");
                scriptWriter.print(escapeArgument(arg));
            }
            scriptWriter.println();

            scriptWriter.println(TOUCH + " " + jobPath.resolve("dbca.fin").toString());
            scriptWriter.println(REMOVE_CMD + " " + dbcaLockFile.toString());

        } catch (IOException e) {
            // Failure to write the script becomes 503 before any process is started.
            throw new ServiceUnavailableException(ServiceUnavailableException.SERVER_ERROR, e);
        }

        List<String> commands = new ArrayList<>();
        // The command is the script alone. It relies on the shebang and on the permissions set in
        // processBuilder.
        commands.add(shellScriptPath.toString());
        return commands;
    }

    /**
     * These are the only characters that keep a special meaning inside double quotes in POSIX sh.
     */
    private static final char[] SHELL_SPECIAL_COMMAND_CHARS = new char[] { '$', '\\', '`', '"' }; // NOSONAR

    /**
     * For each of the characters in a given string look up if a given character is special
     * inside double quotes in shell commands, like <CODE>`</CODE>, <CODE>$</CODE> or
     * <CODE>"</CODE>, and if so prepend it with a <CODE>\</CODE>. In the end put double
     * quotes around the generated string.
     * @param arg the argument to escape
     * @return the escaped, double-quoted argument
     */
    private String escapeArgument(String arg) {
        char escapeCharacter = '\\';
        StringBuilder escapedArgs = new StringBuilder();

        char[] argChars = arg.toCharArray();
        for (char argChar : argChars) {
            for (char commandChar : SHELL_SPECIAL_COMMAND_CHARS) {
                if (argChar == commandChar) {
                    escapedArgs.append(escapeCharacter);
                    break;
                }
            }
            escapedArgs.append(argChar);
        }

        // For example, a"b$c becomes "a\"b\$c". An empty argument becomes "", which is still
        // passed as one empty argument.
        return "\"" + escapedArgs + "\"";
    }

    private static final String TOUCH = "touch";

    /**
     * Invoked to validate and initialize a request to create or delete a
     * database.
     *
     * @param oracleHome
     *            an Oracle Home for the job request
     * @param jobRequest
     *            a request to create or delete a database
     * @return the path for the job output
     */
    private Path jobSetup(OracleHome oracleHome, JobRequest jobRequest) {
        
        checkDBCARunning(oracleHome);
        String jobId = Identifiers.randomIdentifier();
        Path jobPath = JobUtils.jobPath(this.oracleBase, oracleHome, jobId, true);
        // submitCommand reads the Oracle Home back from the request, so it must be set here.
        jobRequest.setOracleHome(oracleHome);
        jobRequest.setJobId(jobId);
        return jobPath;
    }

    /**
     * Remove older jobs
     *
     * @param oracleHomeJobPath the path to directory containing <code>job</code>
     *            directories for an Oracle Home.
     */
    private void purgeJobDirectories(final Path oracleHomeJobPath) {

        List<Path> jobDirectories = JobUtils.jobDirectories(oracleHomeJobPath, log);
        if (jobDirectories.size() > MAX_JOB_DIRECTORIES) {
            log.fine("JobServlet purgeJobDirectories - Oracle Home job directory path " + oracleHomeJobPath + " has more than the max number of directories: " + jobDirectories.size());
            // With 13 directories, indices 10, 11 and 12 are deleted. Which jobs these are depends
            // on the order JobUtils.jobDirectories returns. A failed deletion is logged and the
            // rest continue.
            for (int index = MAX_JOB_DIRECTORIES; index < jobDirectories.size(); index++) {
                try {
                    JobUtils.deleteJobDirectory(jobDirectories.get(index), log);   
                } catch (IOException e) {
                    log.fine("JobServlet purgeJobDirectories IOException " + e.getMessage());
                }
            }
        }
    }

    /**
     * Invoked by
     * {@link #submitCreateDatabaseJob(OracleHome, Path, JobRequest)} and
     * {@link #submitDeleteDatabaseJob(OracleHome, Path, JobRequest)} to run DBCA.
     *
     * @param jobPath
     *            the path to the generated job
     * @param jobRequest
     *            the tracked job request
     */
    private void submitCommand(Path jobPath, JobRequest jobRequest) {

        // ensure that the DBCA executable exists
        Path oracleHomeBinDir = jobRequest.getOracleHome().path().resolve(BIN_DIR);
        // A missing bin directory and a missing or non-executable dbca both give 403 with the same
        // message key.
        if (!Files.exists(oracleHomeBinDir) || !Files.isDirectory(oracleHomeBinDir)) {
            throw new ForbiddenException(Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "NoDBCAExecutable", "Invalid request parameters",
                            new Object[0])));
        }
        Path oracleHomeDbca = oracleHomeBinDir.resolve(DBCA_CMD);
        if (!Files.exists(oracleHomeDbca) || !Files.isExecutable(oracleHomeDbca)) {
            throw new ForbiddenException(Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "NoDBCAExecutable", "Invalid request parameters",
                            new Object[0])));
        }

        // start DBCA
        Path dbcaLockFile = jobPath.getParent().resolve(DBCA_LOCK_FILE);
        List<String> commands = createShellScript(jobPath, jobRequest, dbcaLockFile, oracleHomeDbca);
        ProcessBuilder dbcaProcessBuilder = processBuilder(commands, jobPath);
        this.log.fine("JobRequestHandlerImpl submitCommand dbca commands " + commands); // NOSONAR
        try {
            Process process = dbcaProcessBuilder.start();
            this.log.fine("JobRequestHandlerImpl submitCommand dbca process started.");
            // The status saved before submission is read back and marked RUNNING before passwords
            // are sent. If writing the passwords throws, it is re-marked FAILURE even though the
            // process has started.
            JobStatus jobStatus = JobUtils.getJobStatus(jobPath, this.jsonMapper);
            jobStatus.setStatus(JobStatus.Status.RUNNING);
            JobUtils.saveJobStatus(jobStatus, jobPath, this.jsonMapper);
            submitPasswordArguments(jobRequest, process);
            // This is diagnostic only. The script may not have created the lock yet.
            this.log.fine("Does " + dbcaLockFile + " exist? " + Files.exists(dbcaLockFile));
        } catch (IOException e) {
            JobStatus jobStatus = JobUtils.getJobStatus(jobPath, this.jsonMapper);
            jobStatus.setStatus(JobStatus.Status.FAILURE);
            // The exception message is appended to the existing description rather than replacing
            // it.
            jobStatus.setDescription(jobStatus.getDescription() + " " + e.getMessage());
            JobUtils.saveJobStatus(jobStatus, jobPath, this.jsonMapper);
            this.log.severe(e);
        }
    }

    /**
     * Invoked by
     * {@link #submitCreateDatabaseJob(OracleHome, JobRequest)} to validate the
     * request, persist job status, and then submit the DBCA request.
     *
     * @param oracleHome
     *            an Oracle Home that supports DBCA
     * @param jobPath
     *            a path for exchanging job status
     * @param jobRequest
     *            the request to create a database and its parameters
     */
    private void submitCreateDatabaseJob(OracleHome oracleHome, Path jobPath, JobRequest jobRequest) {

        // The operation is set before validation and before the status is saved, since both
        // receive the request.
        jobRequest.setOperation(JobRequest.Operation.CREATE);

        this.validator.validate(jobRequest);

        JobStatus outputWrapper = new JobStatus(CREATE_DB_MESSAGE, jobRequest, Instant.now().toString(), null);
        // This first status file must exist before submitCommand, which reads it back to update
        // it.
        JobUtils.saveJobStatus(outputWrapper, jobPath, this.jsonMapper);

        submitCommand(jobPath, jobRequest);

        // Purging runs after the new job is submitted, so the count includes it.
        purgeJobDirectories(JobUtils.jobDirectoryPath(this.oracleBase, oracleHome));
    }

    /**
     * Invoked by
     * {@link #submitDeleteDatabaseJob(OracleHome, JobRequest)} to validate the
     * request, persist job status, and then submit the DBCA request.
     *
     * @param oracleHome
     *            an Oracle Home that supports DBCA
     * @param jobPath
     *            a path for exchanging job status
     * @param jobRequest
     *            the request to delete a database and its parameters
     */
    private void submitDeleteDatabaseJob(OracleHome oracleHome, Path jobPath, JobRequest jobRequest) {

        jobRequest.setOperation(JobRequest.Operation.DELETE);

        this.validator.validate(jobRequest);

        JobStatus outputWrapper = new JobStatus(DELETE_DB_MESSAGE, jobRequest, Instant.now().toString(), null);
        JobUtils.saveJobStatus(outputWrapper, jobPath, this.jsonMapper);

        submitCommand(jobPath, jobRequest);

        purgeJobDirectories(JobUtils.jobDirectoryPath(this.oracleBase, oracleHome));
    }
}
