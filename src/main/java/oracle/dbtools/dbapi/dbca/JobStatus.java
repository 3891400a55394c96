package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The status of a DBCA job, saved as JSON in the job's folder: what it does, the request, when it
 * started and finished, and how it stands.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobStatus {

    /**
     * How a job stands.
     */
    public enum Status {
        /** Saved, DBCA not started yet */
        SUBMITTED,
        /** DBCA is running */
        RUNNING,
        /** DBCA has finished */
        SUCCEEDED,
        /** DBCA could not be started */
        FAILURE
    }

    private String description;
    private JobRequest jobRequest;
    private String createdTime;
    /**
     * NON_NULL leaves finishedTime out of the saved JSON until it is set.
     */
    private String finishedTime;
    /**
     * A new status and one read back without a status field both start as SUBMITTED.
     */
    private Status status = Status.SUBMITTED;

    /**
     * For reading a saved status.
     */
    public JobStatus() {
    }

    /**
     * The times are kept as the strings given. The status stays SUBMITTED until it is set.
     */
    public JobStatus(String description, JobRequest jobRequest, String createdTime, String finishedTime) {
        this.description = description;
        this.jobRequest = jobRequest;
        this.createdTime = createdTime;
        this.finishedTime = finishedTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public JobRequest getJobRequest() {
        return jobRequest;
    }

    public void setJobRequest(JobRequest jobRequest) {
        this.jobRequest = jobRequest;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public String getFinishedTime() {
        return finishedTime;
    }

    public void setFinishedTime(String finishedTime) {
        this.finishedTime = finishedTime;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
