/*
 * Binds the body of a DBCA request and turns it into what the DBCA process is given: a silent-mode
 * argument list and a separate, ordered list of passwords. Both methods branch the same way on the
 * operation and treat anything but DELETE, null included, as a create. On serialization, null
 * fields are dropped, the four passwords are excluded by WRITE_ONLY, and the Oracle home appears
 * only by its name.
 */
package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.common.environment.OracleHome;

/**
 * A request to create or delete a database with DBCA, read from the JSON body of a request. The
 * passwords are never written back out: {@link JobRequestFilter} leaves them out of the saved
 * job status.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter(JobRequestFilter.NAME)
public class JobRequest {

    /**
     * What DBCA is asked to do.
     */
    public enum Operation {
        CREATE,
        DELETE
    }

    private Operation operation;
    private String jobId;
    private OracleHome oracleHome;

    private String globalDatabaseName;
    private String sid;
    private String templateName;
    /**
     * Only Boolean.TRUE counts; null and false both mean a non-container database, and then
     * numberOfPDBs and pdbName are not used.
     */
    private Boolean createAsContainerDatabase;
    private Integer numberOfPDBs;
    private String pdbName;
    private String sysDBAUserName;

    /**
     * WRITE_ONLY lets Jackson read each password from a request body but never write it when the
     * object is serialized.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String sysPassword;
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String systemPassword;
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String pdbAdminPassword;
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String sysDBAPassword;

    /**
     * @return the arguments of the DBCA command line, without the passwords: DBCA reads those
     *         from its input, see {@link #passwordArguments()}
     */
    public List<String> dbcaCommandLineArguments() {
        // For example, a DELETE with globalDatabaseName "orcl" and sysDBAUserName "sys" gives
        // -silent -deleteDatabase -sourceDB orcl -sysDBAUserName sys; the creation fields are
        // ignored for a DELETE.
        List<String> args = new ArrayList<>();
        args.add("-silent");
        if (operation == Operation.DELETE) {
            args.add("-deleteDatabase");
            add(args, "-sourceDB", globalDatabaseName);
            add(args, "-sysDBAUserName", sysDBAUserName);
        } else {
            args.add("-createDatabase");
            add(args, "-templateName", templateName);
            add(args, "-gdbName", globalDatabaseName);
            add(args, "-sid", sid);
            // A container database with numberOfPDBs 2 and pdbName "pdb" adds
            // -createAsContainerDatabase true -numberOfPDBs 2 -pdbName pdb; a null count or name
            // drops only its own option.
            if (Boolean.TRUE.equals(createAsContainerDatabase)) {
                add(args, "-createAsContainerDatabase", "true");
                add(args, "-numberOfPDBs", numberOfPDBs == null ? null : numberOfPDBs.toString());
                add(args, "-pdbName", pdbName);
            }
        }
        return args;
    }

    /**
     * @return the passwords DBCA asks for, in the order it asks: for a delete the SYSDBA user's;
     *         for a create SYS's, SYSTEM's and, for a container database with pluggable
     *         databases, their administrator's
     */
    public List<String> passwordArguments() {
        // Unlike the options, each password is added even when it is null, so its position in the
        // list stays fixed for the operation.
        List<String> passwords = new ArrayList<>();
        if (operation == Operation.DELETE) {
            passwords.add(sysDBAPassword);
        } else {
            passwords.add(sysPassword);
            passwords.add(systemPassword);
            // The PDB administrator password needs a positive count, whereas the command line
            // passes any non-null count: a container database with numberOfPDBs 0 gets
            // -numberOfPDBs 0 but only the SYS and SYSTEM passwords.
            if (Boolean.TRUE.equals(createAsContainerDatabase) && numberOfPDBs != null && numberOfPDBs > 0) {
                passwords.add(pdbAdminPassword);
            }
        }
        return passwords;
    }

    /**
     * Adds an option only together with its value, so the list never holds an option without the
     * value that follows it.
     */
    private static void add(List<String> args, String option, String value) {
        if (value != null) {
            args.add(option);
            args.add(value);
        }
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    @JsonIgnore
    public OracleHome getOracleHome() {
        return oracleHome;
    }

    @JsonIgnore
    public void setOracleHome(OracleHome oracleHome) {
        this.oracleHome = oracleHome;
    }

    /**
     * @return the name of the Oracle home the job runs in
     */
    @JsonProperty("oracleHomeName")
    public String getOracleHomeName() {
        // Null when no home has been set.
        return oracleHome == null ? null : oracleHome.name();
    }

    public String getGlobalDatabaseName() {
        return globalDatabaseName;
    }

    public void setGlobalDatabaseName(String globalDatabaseName) {
        this.globalDatabaseName = globalDatabaseName;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public Boolean getCreateAsContainerDatabase() {
        return createAsContainerDatabase;
    }

    public void setCreateAsContainerDatabase(Boolean createAsContainerDatabase) {
        this.createAsContainerDatabase = createAsContainerDatabase;
    }

    public Integer getNumberOfPDBs() {
        return numberOfPDBs;
    }

    public void setNumberOfPDBs(Integer numberOfPDBs) {
        this.numberOfPDBs = numberOfPDBs;
    }

    public String getPdbName() {
        return pdbName;
    }

    public void setPdbName(String pdbName) {
        this.pdbName = pdbName;
    }

    public String getSysDBAUserName() {
        return sysDBAUserName;
    }

    public void setSysDBAUserName(String sysDBAUserName) {
        this.sysDBAUserName = sysDBAUserName;
    }

    public String getSysPassword() {
        return sysPassword;
    }

    public void setSysPassword(String sysPassword) {
        this.sysPassword = sysPassword;
    }

    public String getSystemPassword() {
        return systemPassword;
    }

    public void setSystemPassword(String systemPassword) {
        this.systemPassword = systemPassword;
    }

    public String getPdbAdminPassword() {
        return pdbAdminPassword;
    }

    public void setPdbAdminPassword(String pdbAdminPassword) {
        this.pdbAdminPassword = pdbAdminPassword;
    }

    public String getSysDBAPassword() {
        return sysDBAPassword;
    }

    public void setSysDBAPassword(String sysDBAPassword) {
        this.sysDBAPassword = sysDBAPassword;
    }
}
