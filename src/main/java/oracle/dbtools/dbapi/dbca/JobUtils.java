package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.environment.OracleBase;
import oracle.dbtools.common.environment.OracleHome;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.NotFoundException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Where the DBCA jobs of an Oracle home are kept: one folder per job, under
 * {@code ORACLE_BASE/dbapi/jobs/<home name>/}, holding the job's status ({@code status.json}), its
 * script, DBCA's output ({@code dbca.out}) and, once DBCA has finished, {@code dbca.fin}.
 */
public final class JobUtils {
    private static final String DBCA_FINISHED = "dbca.fin";
    private static final String STATUS_FILE = "status.json";
    private static final JobRequestFilter FILTER = new JobRequestFilter();

    private JobUtils() {
    }

    /**
     * @return the folder of the jobs of the Oracle home
     */
    public static Path jobDirectoryPath(OracleBase oracleBase, OracleHome oracleHome) {
        return oracleBase.path().resolve("dbapi").resolve("jobs").resolve(oracleHome.name());
    }

    /**
     * @param create whether to create the folder when missing
     * @return the folder of the job
     */
    public static Path jobPath(OracleBase oracleBase, OracleHome oracleHome, String jobId, boolean create) {
        Path jobPath = jobDirectoryPath(oracleBase, oracleHome).resolve(jobId);
        if (create) {
            try {
                Files.createDirectories(jobPath);
            } catch (IOException e) {
                throw new InternalServerException(e);
            }
        }
        return jobPath;
    }

    /**
     * @return the folders of the jobs, the newest first; none when the folder does not exist
     */
    public static List<Path> jobDirectories(Path oracleHomeJobPath, Log log) {
        if (!Files.isDirectory(oracleHomeJobPath)) {
            return new ArrayList<>();
        }
        try (Stream<Path> entries = Files.list(oracleHomeJobPath)) {
            return entries.filter(Files::isDirectory)
                    .sorted(Comparator.comparing(JobUtils::lastModified).reversed())
                    .collect(Collectors.toList());
        } catch (IOException e) {
            log.fine(e);
            return new ArrayList<>();
        }
    }

    /**
     * Deletes the folder of a job with all it holds.
     */
    public static void deleteJobDirectory(Path jobPath, Log log) throws IOException {
        try (Stream<Path> entries = Files.walk(jobPath)) {
            for (Path entry : entries.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(entry);
            }
        }
        log.fine("Deleted the job folder " + jobPath);
    }

    /**
     * @return the status of the job; a job whose DBCA has finished is reported SUCCEEDED
     * @throws NotFoundException if the job has no status
     */
    public static JobStatus getJobStatus(Path jobPath, ObjectMapper jsonMapper) {
        Path statusFile = jobPath.resolve(STATUS_FILE);
        if (!Files.isRegularFile(statusFile)) {
            throw new NotFoundException(Reason.reason("job", new TranslatableMessage(DBAPIMessages.class,
                    DBAPIMessages.JobNotFound, "Job not found", jobPath.getFileName().toString())));
        }
        try {
            JobStatus status = jsonMapper.readValue(statusFile.toFile(), JobStatus.class);
            Path finished = jobPath.resolve(DBCA_FINISHED);
            if (status.getStatus() == JobStatus.Status.RUNNING && Files.exists(finished)) {
                status.setStatus(JobStatus.Status.SUCCEEDED);
                status.setFinishedTime(Instant.ofEpochMilli(lastModified(finished)).toString());
            }
            return status;
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
    }

    /**
     * Saves the status of the job, without the passwords of its request.
     */
    public static void saveJobStatus(JobStatus jobStatus, Path jobPath, ObjectMapper jsonMapper) {
        try {
            jsonMapper.writer(FILTER.filters()).writeValue(jobPath.resolve(STATUS_FILE).toFile(), jobStatus);
        } catch (IOException e) {
            throw new InternalServerException(e);
        }
    }

    /**
     * @return the status written as JSON, without the passwords of its request
     */
    public static String toJSON(JobStatus jobStatus, ObjectMapper jsonMapper) throws IOException {
        return jsonMapper.writer(FILTER.filters()).writeValueAsString(jobStatus);
    }

    private static long lastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException e) {
            return 0L;
        }
    }
}
