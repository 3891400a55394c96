/*
 * Carries the parameters of one data pump job as plain public fields with matching accessors, so
 * Jackson can bind the request body, ignoring unknown keys, and the templates can read any value.
 * Defaults let a body that gives only an operation still bind completely: the mode falls back to
 * SCHEMA and the three expression lists start empty rather than null.
 */
package oracle.dbtools.dbapi.datapump;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A data pump export or import, read from the JSON body of a request and rendered into the
 * PL/SQL block that starts the job (datapump_export.tash, datapump_import.tash).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataPumpRequest {
    /** EXPORT or IMPORT */
    public String operation;
    /** A {@link DataPumpJobMode}, SCHEMA when not given */
    @JsonProperty("jobMode")
    public String jobMode = DataPumpJobMode.SCHEMA.name();
    /** The names the job is limited to, separated by "," */
    public String filter;
    /** The degree of parallelism */
    public Integer threads;
    /**
     * Bound from the JSON key "datapumpDir" with a lower-case p; a body that uses "dataPumpDir"
     * has that key dropped as unknown, and this field stays null.
     */
    @JsonProperty("datapumpDir")
    public String dataPumpDir;
    public String credentialName;
    public String fileName;
    public String logFileName;
    public String jobName;
    /** The directory (or credential) of the dump file, once reviewed */
    public String addFileDir;
    /** The filetype of DBMS_DATAPUMP.ADD_FILE for the dump file: 1 in a directory, 5 by URI */
    public String addFileType;
    /**
     * Each of the three lists starts empty rather than null, so a body that names no expressions
     * still yields lists that can be iterated; a setter or an explicit JSON null can still replace
     * one with null.
     */
    public List<MetadataFilterExpression> nameExpressions = new ArrayList<>();
    public List<MetadataFilterExpression> schemaExpressions = new ArrayList<>();
    public List<MetadataFilterExpression> tablespaceExpressions = new ArrayList<>();

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getJobMode() {
        return jobMode;
    }

    /**
     * The value is kept as given and not matched against DataPumpJobMode here; passing null
     * replaces the SCHEMA default.
     */
    public void setJobMode(String jobMode) {
        this.jobMode = jobMode;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public Integer getThreads() {
        return threads;
    }

    /**
     * Null when the body gives no degree; being an Integer, an absent value stays distinct from 0.
     */
    public void setThreads(Integer threads) {
        this.threads = threads;
    }

    public String getDataPumpDir() {
        return dataPumpDir;
    }

    public void setDataPumpDir(String dataPumpDir) {
        this.dataPumpDir = dataPumpDir;
    }

    public String getCredentialName() {
        return credentialName;
    }

    public void setCredentialName(String credentialName) {
        this.credentialName = credentialName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLogFileName() {
        return logFileName;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getAddFileDir() {
        return addFileDir;
    }

    public void setAddFileDir(String addFileDir) {
        this.addFileDir = addFileDir;
    }

    public String getAddFileType() {
        return addFileType;
    }

    public void setAddFileType(String addFileType) {
        this.addFileType = addFileType;
    }

    public List<MetadataFilterExpression> getNameExpressions() {
        return nameExpressions;
    }

    public void setNameExpressions(List<MetadataFilterExpression> nameExpressions) {
        this.nameExpressions = nameExpressions;
    }

    public List<MetadataFilterExpression> getSchemaExpressions() {
        return schemaExpressions;
    }

    public void setSchemaExpressions(List<MetadataFilterExpression> schemaExpressions) {
        this.schemaExpressions = schemaExpressions;
    }

    public List<MetadataFilterExpression> getTablespaceExpressions() {
        return tablespaceExpressions;
    }

    public void setTablespaceExpressions(List<MetadataFilterExpression> tablespaceExpressions) {
        this.tablespaceExpressions = tablespaceExpressions;
    }

    /**
     * Shows operation, jobMode, filter, threads, dataPumpDir, fileName and jobName;
     * credentialName, logFileName, addFileDir, addFileType and the expression lists are left out.
     */
    @Override
    public String toString() {
        return "DataPumpRequest [operation=" + operation + ", jobMode=" + jobMode + ", filter=" + filter + ", threads="
                + threads + ", dataPumpDir=" + dataPumpDir + ", fileName=" + fileName + ", jobName=" + jobName + "]";
    }
}
